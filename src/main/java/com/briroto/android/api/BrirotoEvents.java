/*
 * Declares the briroto event identifiers as int constants, grouped by name prefix such as
 * PLATFORM_, TICKET_, USER_, GROUPS_, CARD_ and NETWORK_. Every event constant is either a single
 * bit written as 1 << n or a mask built by ORing flags of its own group. Several events can
 * therefore share one int: combine them with | and test with (events & FLAG) != 0. Each prefix
 * group numbers its bits on its own, so equal values across groups are common, and a bare value
 * cannot tell which group it came from. The LISTENER_ constants are small sequential integers, and
 * LISTENER_ID_MIN and LISTENER_ID_MAX bound a separate id range.
 */
package com.briroto.android.api;

/**
 * The definition of briroto event identifiers
 *
 */
public class BrirotoEvents {
    /**
     * PLATFORM_ flags use bits 0 through 27, each bit once within the group, though not in
     * declaration order: bits 8 to 19 start here and bits 0 to 7 appear further down. Bit 27 is
     * also the highest bit used anywhere in this class, so every flag is a positive int and none
     * reaches the sign bit.
     */
    public static final int PLATFORM_LOCATION = (1 << 8);
    public static final int PLATFORM_LOCATIONS_APPENDED = (1 << 9);
    public static final int PLATFORM_DATA_APPENDED = (1 << 10);
    public static final int PLATFORM_USER_ADDED = (1 << 11);
    public static final int PLATFORM_USER_REMOVED = (1 << 12);
    public static final int PLATFORM_USER_CHANGED = (1 << 13);
    public static final int PLATFORM_USER_LIST_REORDERED = (1 << 14);
    /**
     * Mask of bits 8, 11, 12, 13 and 14: 256 + 2048 + 4096 + 8192 + 16384 = 30976, or 0x7900.
     * PLATFORM_LOCATION is part of it, so (events & PLATFORM_USER_LIST_CHANGED) != 0 also holds
     * for a plain location event. PLATFORM_LOCATIONS_APPENDED and PLATFORM_DATA_APPENDED, at bits
     * 9 and 10, are left out. A new user-list flag has to be added here as well, or tests against
     * this mask will not see it.
     */
    public static final int PLATFORM_USER_LIST_CHANGED = (PLATFORM_LOCATION | PLATFORM_USER_ADDED | PLATFORM_USER_REMOVED | PLATFORM_USER_CHANGED | PLATFORM_USER_LIST_REORDERED);
    public static final int PLATFORM_TICKET_ADDED = (1 << 15);
    public static final int PLATFORM_TICKET_REMOVED = (1 << 16);
    public static final int PLATFORM_TICKET_CHANGED = (1 << 17);
    public static final int PLATFORM_TICKET_LIST_REORDERED = (1 << 18);
    public static final int PLATFORM_TICKET_ARRIVED = (1 << 19);
    /**
     * Mask of the five adjacent bits 15 to 19, which equals 31 << 15, or 0xF8000.
     * PLATFORM_TICKET_SYNC_COMPLETED and the invite and card request flags sit at bits 20 to 26,
     * outside this mask, so a test against it does not match them.
     */
    public static final int PLATFORM_TICKET_LIST_CHANGED = (PLATFORM_TICKET_ADDED | PLATFORM_TICKET_REMOVED | PLATFORM_TICKET_CHANGED | PLATFORM_TICKET_LIST_REORDERED | PLATFORM_TICKET_ARRIVED);
    /**
     * From here to PLATFORM_RATE_LIMITED the flags fill bits 20 to 27 in mixed order. Callers see
     * the shift amount, not the declaration order. A new PLATFORM_ flag must take a shift unused
     * in the group, and 28 is the lowest free one.
     */
    public static final int PLATFORM_FIRST_LAUNCH = (1 << 22);
    public static final int PLATFORM_INVITE_TICKET = (1 << 20);
    public static final int PLATFORM_INVITE_REQUEST = (1 << 21);
    public static final int PLATFORM_CARD_REQUEST = (1 << 26);
    public static final int PLATFORM_CARD_INVITE = (1 << 25);
    public static final int PLATFORM_STATE_CHANGED = (1 << 24);
    public static final int PLATFORM_TICKET_SYNC_COMPLETED =  (1 << 23);
    public static final int PLATFORM_RATE_LIMITED = (1 << 27);

    /**
     * These flags fill bits 0 to 7 of the PLATFORM_ group, just below PLATFORM_LOCATION at bit 8:
     * account creation at 0 and 1, login at 2 and 3, session failure at 4, sync at 5, and start
     * and stop at 6 and 7.
     */
    public static final int PLATFORM_ACCOUNT_CREATED = (1 << 0);
    public static final int PLATFORM_ACCOUNT_CREATE_FAILED = (1 << 1);
    public static final int PLATFORM_STARTED = (1 << 6);
    public static final int PLATFORM_STOPPED = (1 << 7);
    public static final int PLATFORM_SYNCED_WITH_SERVER = (1 << 5);
    public static final int PLATFORM_LOGIN_SUCCEEDED = (1 << 2);
    public static final int PLATFORM_LOGIN_FAILED = (1 << 3);
    public static final int PLATFORM_SESSION_FAILED = (1 << 4);

    /**
     * TICKET_ flags take bits 0 through 26, each bit once within the group, so any of them can be
     * ORed together without ambiguity. Several are declared out of bit order. For example,
     * TICKET_ROUTE_CHANGED (bit 9) comes before TICKET_ETA_CHANGED (bit 8), and TICKET_FAILED at
     * bit 20 is declared near the end of the class.
     */
    public static final int TICKET_CREATED          = (1 << 0);
    public static final int TICKET_EXPIRED          = (1 << 1);
    public static final int TICKET_FIRST_VIEWED     = (1 << 2);
    public static final int TICKET_DURATION_CHANGED = (1 << 4);
    public static final int TICKET_MESSAGE_CHANGED  = (1 << 5);
    public static final int TICKET_ROUTE_CHANGED    = (1 << 9);
    public static final int TICKET_ETA_CHANGED      = (1 << 8);
    public static final int TICKET_INVALID_CODE     = (1 << 11);
    public static final int TICKET_INVITE_CREATED   = (1 << 12);
    public static final int TICKET_INVITE_SENT      = (1 << 13);
    public static final int TICKET_INVITE_FAILED    = (1 << 16);
    public static final int TICKET_INVITE_REMOVED   = (1 << 15);
    public static final int TICKET_INVITE_UPDATED   = (1 << 14);
    /**
     * Mask of bits 12 to 16, or 0x1F000, which covers every TICKET_INVITE_ flag. It is also ORed
     * into TICKET_CHANGED, so any invite change counts as a ticket change in a test against that
     * mask.
     */
    public static final int TICKET_INVITE_CHANGED   = (TICKET_INVITE_CREATED | TICKET_INVITE_SENT | TICKET_INVITE_REMOVED | TICKET_INVITE_FAILED | TICKET_INVITE_UPDATED);
    public static final int TICKET_DESTINATION_CHANGED = (1 << 6);
    public static final int TICKET_TRAVEL_MODE_CHANGED = (1 << 10);
    public static final int TICKET_VISIBILITY_CHANGED  = (1 << 3);
    public static final int TICKET_TRACK_CHANGED    = (1 << 7);
    /**
     * TICKET_ARRIVED, TICKET_DATA_APPENDED and TICKET_DATA_CLEARED take bits 21 to 23. Bit 20
     * below them belongs to TICKET_FAILED.
     */
    public static final int TICKET_ARRIVED          = (1 << 21);
    public static final int TICKET_DATA_APPENDED    = (1 << 22);
    public static final int TICKET_DATA_CLEARED     = (1 << 23);
    /**
     * The BrirotoEvents. prefix on TICKET_FAILED, TICKET_TRANSFERRED and TICKET_COMPLETED is
     * required. Those fields are declared further down, and Java rejects a forward reference by
     * simple name in a static initializer. They are compile-time constants, so the qualified reads
     * give their real values rather than 0. The mask leaves out TICKET_CREATED,
     * TICKET_FIRST_VIEWED, TICKET_INVALID_CODE, the TICKET_REQUEST_ flags, TICKET_NOT_TRANSFERRED
     * and both data flags. The result is 0x0531F7FA.
     */
    public static final int TICKET_CHANGED          = (TICKET_EXPIRED          |
                                                       TICKET_DURATION_CHANGED |
                                                       TICKET_MESSAGE_CHANGED  |
                                                       TICKET_ROUTE_CHANGED    |
                                                       TICKET_ETA_CHANGED      |
                                                       TICKET_VISIBILITY_CHANGED     |
                                                       TICKET_DESTINATION_CHANGED    |
                                                       TICKET_TRAVEL_MODE_CHANGED    |
                                                       TICKET_TRACK_CHANGED    |
                                                       TICKET_INVITE_CHANGED   |
                                                       BrirotoEvents.TICKET_FAILED   |
                                                       TICKET_ARRIVED          |
                                                       BrirotoEvents.TICKET_TRANSFERRED |
                                                       BrirotoEvents.TICKET_COMPLETED);
    public static final int TICKET_COMPLETED        = (1 << 26);
    /**
     * The three TICKET_REQUEST_ flags take bits 17 to 19, directly above the invite bits 12 to 16.
     * None of them is part of TICKET_CHANGED or TICKET_INVITE_CHANGED, so request activity has to
     * be tested with these flags directly.
     */
    public static final int TICKET_REQUEST_SENT     = (1 << 18);
    public static final int TICKET_REQUEST_CREATED  = (1 << 17);
    public static final int TICKET_REQUEST_FAILED   = (1 << 19);
    /**
     * TICKET_CHANGED includes TICKET_TRANSFERRED (bit 24) but not TICKET_NOT_TRANSFERRED (bit 25).
     * A test against TICKET_CHANGED therefore matches 1 << 24 but not 1 << 25.
     */
    public static final int TICKET_NOT_TRANSFERRED  = (1 << 25);
    public static final int TICKET_TRANSFERRED      = (1 << 24);

    public static final int USER_NICKNAME_CHANGED       = (1 << 0);
    public static final int USER_ACTIVE_TICKET_CHANGED  = (1 << 1);
    public static final int USER_TICKET_ADDED           = (1 << 2);
    public static final int USER_TICKET_REMOVED         = (1 << 3);
    public static final int USER_AVATAR_UPLOADED        = (1 << 4);
    public static final int USER_AVATAR_NOT_UPLOADED    = (1 << 5);
    /**
     * Mask of bits 0 to 4, equal to 0x1F (31). USER_AVATAR_NOT_UPLOADED at bit 5 is declared just
     * above it but is outside the mask.
     */
    public static final int USER_CHANGED                = (
        USER_NICKNAME_CHANGED         |
        USER_ACTIVE_TICKET_CHANGED    |
        USER_TICKET_ADDED             |
        USER_TICKET_REMOVED           |
        USER_AVATAR_UPLOADED
    );

    /**
     * ROUTE_UPDATED starts again at bit 0. ROUTE_UPDATED, INVITE_DECODED, GROUP_INVALID_CODE and
     * PLATFORM_ACCOUNT_CREATED all equal 1, which is why a flag only has meaning alongside its
     * group.
     */
    public static final int ROUTE_UPDATED = (1 << 0);

    public static final int INVITE_DECODED = (1 << 0);
    public static final int INVITE_INVALID_CODE = (1 << 1);

	/**
	 * GROUPS_ flags cover bits 0 to 3 and 5 to 25, and no GROUPS_ constant uses bit 4. The premium
	 * pairs at bits 6 to 21 and 24 to 25 each put the success flag on the lower bit and its
	 * failure flag one bit higher. Bits 22 and 23 hold two failure flags, and the password pair at
	 * 20 and 21 is declared after them.
	 */
	public static final int GROUPS_INVITE 		    			    = (1 << 0);
	public static final int GROUPS_DECODED 					        = (1 << 1);
	public static final int GROUPS_GROUP_ADDED					    = (1 << 2);
	public static final int GROUPS_GROUP_REMOVED				    = (1 << 3);
	public static final int GROUPS_SYNCED_WITH_SERVER               = (1 << 5);
    public static final int GROUPS_PREMIUM_CREATED                  = (1 << 6);
    public static final int GROUPS_PREMIUM_CREATE_FAILED            = (1 << 7);
    public static final int GROUPS_PREMIUM_BRANDING_UPDATED         = (1 << 8);
    public static final int GROUPS_PREMIUM_BRANDING_UPDATE_FAILED   = (1 << 9);
    public static final int GROUPS_PREMIUM_SYNCED                   = (1 << 10);
    public static final int GROUPS_PREMIUM_SYNC_FAILED              = (1 << 11);
    public static final int GROUPS_PREMIUM_ROUTE_SAVED              = (1 << 12);
    public static final int GROUPS_PREMIUM_ROUTE_SAVE_FAILED        = (1 << 13);

    public static final int GROUPS_PREMIUM_RESERVED                 = (1 << 14);
    public static final int GROUPS_PREMIUM_RESERVE_FAILED           = (1 << 15);

    public static final int GROUPS_PREMIUM_IMAGE_SAVED              = (1 << 16);
    public static final int GROUPS_PREMIUM_IMAGE_SAVE_FAILED        = (1 << 17);

    public static final int GROUPS_PREMIUM_ROUTE_DELETED            = (1 << 18);
    public static final int GROUPS_PREMIUM_ROUTE_DELETE_FAILED      = (1 << 19);

    public static final int GROUPS_PREMIUM_MEMBER_REMOVE_FAILED     = (1 << 22);
    public static final int GROUPS_PREMIUM_MEMBER_INVITE_REMOVE_FAILED = (1 << 23);

    public static final int GROUPS_PREMIUM_PASSWORD_UPDATED         = (1 << 20);
    public static final int GROUPS_PREMIUM_PASSWORD_UPDATE_FAILED   = (1 << 21);

    public static final int GROUPS_PREMIUM_MEMBERS_FETCHED          = (1 << 24);
    public static final int GROUPS_PREMIUM_MEMBERS_FETCH_FAILED     = (1 << 25);

    /**
     * PREMIUM_INVITES_ flags use bits 0 to 19, each once. The order within a pair varies.
     * SYNC_FAILED (0) sits below SYNCED (1), while UPDATED (16) sits below UPDATE_FAILED (17). So
     * one flag of a pair cannot be derived from the other by shifting one bit in a fixed
     * direction.
     */
    public static final int PREMIUM_INVITES_SYNC_FAILED           = (1 << 0);
    public static final int PREMIUM_INVITES_SYNCED                = (1 << 1);
    public static final int PREMIUM_INVITES_CREATE_FAILED         = (1 << 2);
    public static final int PREMIUM_INVITES_CREATED               = (1 << 3);
    public static final int PREMIUM_INVITES_MEMBER_INVITE_FAILED  = (1 << 4);
    public static final int PREMIUM_INVITES_MEMBER_INVITE_CREATED = (1 << 5);
    public static final int PREMIUM_INVITES_MEMBER_REMOVE_FAILED  = (1 << 6);
    public static final int PREMIUM_INVITES_MEMBER_REMOVED        = (1 << 7);
    public static final int PREMIUM_INVITES_BRANDING_UPDATE_FAILED        = (1 << 10);
    public static final int PREMIUM_INVITES_BRANDING_UPDATED        = (1 << 11);
    public static final int PREMIUM_INVITES_MEMBER_CONFIRMED          = (1 << 9);
    public static final int PREMIUM_INVITES_MEMBER_CONFIRM_FAILED          = (1 << 8);

    public static final int PREMIUM_INVITES_IMAGE_SAVE_FAILED           = (1 << 12);
    public static final int PREMIUM_INVITES_IMAGE_SAVED          = (1 << 13);

    public static final int PREMIUM_INVITES_FETCH_FAILED          = (1 << 15);
    public static final int PREMIUM_INVITES_FETCHED          = (1 << 14);

    public static final int PREMIUM_INVITES_UPDATED = (1 << 16);
    public static final int PREMIUM_INVITES_UPDATE_FAILED = (1 << 17);
    
    public static final int PREMIUM_INVITES_INVITE_SYNCED = (1 << 18);
    public static final int PREMIUM_INVITES_INVITE_SYNC_FAILED = (1 << 19);

    /**
     * The GROUP_ flags form their own group. Bits 0 to 6, 8 to 10 and 18 to 21 are taken, and bits
     * 7 and 11 to 17 are free. GROUP_NAME_CHANGED is declared first but sits at bit 19.
     */
    public static final int GROUP_NAME_CHANGED                              = (1 << 19);
	public static final int GROUP_INVALID_CODE 				                = (1 << 0);
	public static final int GROUP_INVITE_CREATED				            = (1 << 1);
	public static final int GROUP_INVITE_SENT 				                = (1 << 2);
	public static final int GROUP_INVITE_FAILED				                = (1 << 3);
	public static final int GROUP_MEMBER_ADDED					            = (1 << 4);
	public static final int GROUP_MEMBER_REMOVED				            = (1 << 5);
	public static final int GROUP_ORDER_CHANGED				                = (1 << 6);
	public static final int GROUP_FIRST_VIEWED                              = (1 << 8);
    public static final int GROUP_MEMBER_TICKET_CHANGED                     = (1 << 9);
    public static final int GROUP_MEMBER_TICKET_RESIGNING                   = (1 << 10);
    public static final int GROUP_CREATED                                   = (1 << 20);
    public static final int GROUP_CREATE_FAILED                             = (1 << 21);

    /**
     * GROUP_FAILED is bit 18, below GROUP_CREATED and GROUP_CREATE_FAILED (20 and 21) even though
     * it is declared after them. No mask in this class combines GROUP_ flags.
     */
    public static final int GROUP_FAILED                                    = (1 << 18);

    /**
     * The CARD_ACTIVITY_ and CARD_EVENT_ flags together take bits 0 to 3 with no overlap between
     * them.
     */
    public static final int CARD_ACTIVITY_CHANGED = (1 << 0);
    public static final int CARD_ACTIVITY_SYNCED = (1 << 1);

    public static final int CARD_EVENT_CREATED = (1 << 2);
    public static final int CARD_EVENT_CREATE_FAILED = (1 << 3);

    /**
     * CARD_INVITE_ flags take bits 0 to 2, 7 and 8. CARD_INVITE_CREATED is bit 0 even though it is
     * declared third.
     */
    public static final int CARD_INVITE_SENT = (1 << 1);
    public static final int CARD_INVITE_FAILED = (1 << 2);
    public static final int CARD_INVITE_CREATED = (1 << 0);
    public static final int CARD_INVITE_ADDED = (1 << 7);
    public static final int CARD_INVITE_REMOVED = (1 << 8);

    /**
     * The CARD_MEMBER_ sharing flags start at bit 0, and the requesting flags follow at bits 4 and
     * 5. No CARD_MEMBER_ constant uses bit 3.
     */
    public static final int CARD_MEMBER_STARTED_SHARING = (1 << 0);
    public static final int CARD_MEMBER_STOPPED_SHARING = (1 << 1);
    public static final int CARD_MEMBER_TICKET_DECODED = (1 << 2);

    public static final int CARD_MEMBER_STARTED_REQUESTING = (1 << 4);
    public static final int CARD_MEMBER_STOPPED_REQUESTING = (1 << 5);
    public static final int CARD_MEMBER_ADDED = (1 << 5);
    public static final int CARD_MEMBER_REMOVED = (1 << 6);
    public static final int CARD_MEMBER_REQUEST_DECODED = (1 << 6);
    public static final int CARD_MEMBER_REQUEST_DECLINED = (1 << 7);

    public static final int CARD_MEMBER_STATE_CHANGED = (1 << 8);

    /**
     * CARD_OBJECT_ flags run from bit 9 to bit 12, and the two failure flags below take 13 and 14.
     * All of these lie above every CARD_MEMBER_ bit declared before them.
     */
    public static final int CARD_OBJECT_ADDED = (1 << 9);
    public static final int CARD_OBJECT_REMOVED = (1 << 10);
    public static final int CARD_OBJECT_UPDATED = (1 << 11);
    public static final int CARD_OBJECT_REMOVAL_FAILED = (1 << 12);

    public static final int CARD_MEMBER_DELETE_FAILED = (1 << 13);
    public static final int CARD_REQUEST_FAILED = (1 << 14);

	/**
	 * LOCATION_ flags use only bits 0, 1, 4, 5, 8 and 9. No LOCATION_ constant uses bits 2, 3, 6
	 * or 7.
	 */
	public static final int LOCATION_STATE_CHANGED		    = (1 << 0);
	public static final int LOCATION_ACCURACY_AUTH_CHANGED  = (1 << 1);
	public static final int LOCATION_REGION_ENTERED		    = (1 << 4);
	public static final int LOCATION_REGION_LEFT		    = (1 << 5);
	public static final int LOCATION_PROFILE_CHANGED		= (1 << 8);
	public static final int LOCATION_PROVIDER_STOPPED		= (1 << 9);

	public static final int BATTERY_STATE_CHANGED		    = (1 << 0);

	/**
	 * NETWORK_ flags use bits 0 and 1 for the failing and recovered states, and bits 4 to 10 for
	 * request stages, post rate, clock sync and push availability. Bits 2 and 3 are free in this
	 * group.
	 */
	public static final int NETWORK_START_FAILING		    = (1 << 0);
	public static final int NETWORK_RECOVERED		   		= (1 << 1);
	public static final int NETWORK_WILL_SEND_REQUEST		= (1 << 4);
	public static final int NETWORK_IS_PREPARING_REQUEST   	= (1 << 5);
	public static final int NETWORK_IS_SENDING_REQUEST		= (1 << 6);
	public static final int NETWORK_POST_RATE_CALCULATED	= (1 << 7);
	public static final int NETWORK_RESPONSE_RECEIVED		= (1 << 8);
	public static final int NETWORK_CLOCKS_SYNCED			= (1 << 9);
    public static final int NETWORK_PUSH_AVAILABILITY_CHANGED = (1 << 10);

	/**
	 * ACCOUNT_ flags come in pairs on consecutive bits 0 to 9. In each pair the success or match
	 * flag is on the even bit and its failure flag on the odd bit above it.
	 */
	public static final int ACCOUNT_LINK_SUCCEEDED          = (1 << 0);
	public static final int ACCOUNT_LINK_FAILED             = (1 << 1);
	public static final int ACCOUNT_UNLINK_SUCCEEDED        = (1 << 2);
	public static final int ACCOUNT_UNLINK_FAILED           = (1 << 3);
    public static final int ACCOUNT_REFRESH_SUCCEEDED       = (1 << 4);
    public static final int ACCOUNT_REFRESH_FAILED          = (1 << 5);
    public static final int ACCOUNT_LIST_REFRESH_SUCCEEDED  = (1 << 6);
    public static final int ACCOUNT_LIST_REFRESH_FAILED     = (1 << 7);
    public static final int ACCOUNT_CHECK_MATCHED			= (1 << 8);
    public static final int ACCOUNT_CHECK_FAILED			= (1 << 9);

	/**
	 * Local TRIGGERS_ flags take bits 0 to 2. The remote-trigger flags follow at bits 3 to 8, each
	 * success flag one bit below its failure flag.
	 */
	public static final int TRIGGERS_TRIGGER_ADDED              = (1 << 0);
	public static final int TRIGGERS_TRIGGER_REMOVED            = (1 << 1);
	public static final int TRIGGERS_TRIGGER_ACTIVATED          = (1 << 2);
    public static final int TRIGGERS_REMOTE_TRIGGERS_SYNCED     = (1 << 3);
    public static final int TRIGGERS_REMOTE_TRIGGERS_SYNC_FAILED = (1 << 4);
    public static final int TRIGGERS_REMOTE_TRIGGER_CREATED     = (1 << 5);
    public static final int TRIGGERS_REMOTE_TRIGGER_CREATE_FAILED = (1 << 6);
    public static final int TRIGGERS_REMOTE_TRIGGER_DELETED     = (1 << 7);
    public static final int TRIGGERS_REMOTE_TRIGGER_DELETE_FAILED = (1 << 8);

    public static final int PLACE_SEARCH_COMPLETED  = (1 << 0);
    public static final int PLACE_SEARCH_FAILED     = (1 << 1);

	public static final int IMAGE_CHANGED                   = (1 << 0);

    public static final int APPLICATIONS_APP_ADDED          = (1 << 0);
    public static final int APPLICATIONS_APP_REMOVED        = (1 << 1);
    public static final int APPLICATIONS_APP_CHANGED        = (1 << 2);
    public static final int APPLICATIONS_APP_LAUNCHED       = (1 << 3);

    /**
     * CARD_MANAGER_ flags start at bit 1, and no CARD_MANAGER_ constant uses bit 0. The sync
     * result pair sits on adjacent bits 3 and 4, and the tracking pair on 6 and 7.
     */
    public static final int CARD_MANAGER_CARD_ADDED = (1 << 1);
    public static final int CARD_MANAGER_CARD_REMOVED = (1 << 2);
    public static final int CARD_MANAGER_SYNCED = (1 << 3);
    public static final int CARD_MANAGER_SYNC_FAILED = (1 << 4);
    public static final int CARD_MANAGER_CARD_TYPES_UPDATED = (1 << 5);
    public static final int CARD_MANAGER_STARTED_TRACKING = (1 << 6);
    public static final int CARD_MANAGER_STOPPED_TRACKING = (1 << 7);

    public static final int CARD_NAME_UPDATED = (1 << 3);

    public static final int CARD_STATE_CHANGED = (1 << 0);

    public static final int INVITE_VIEWERS_ADDED = (1 << 0);
    public static final int INVITE_VIEWERS_REMOVED = (1 << 1);
    public static final int INVITE_VIEWERS_CLEARED = (1 << 2);

    /**
     * CUSTOMER_PICKUPS_ flags take bits 0 to 12, each once. Each SET_ and ARRIVAL_DATA_ result is
     * a success flag followed by its failure flag on the next bit. The hold pair at bits 9 and 10
     * is declared after the feedback pair at 11 and 12.
     */
    public static final int CUSTOMER_PICKUPS_SET_ETA_SUCCEEDED = (1 << 0);
    public static final int CUSTOMER_PICKUPS_SET_ETA_FAILED = (1 << 1);

    public static final int CUSTOMER_PICKUPS_SET_ARRIVED_SUCCEEDED = (1 << 2);
    public static final int CUSTOMER_PICKUPS_SET_ARRIVED_FAILED = (1 << 3);

    public static final int CUSTOMER_PICKUPS_ARRIVAL_DATA_SUCCEEDED = (1 << 4);
    public static final int CUSTOMER_PICKUPS_ARRIVAL_DATA_FAILED = (1 << 5);

    public static final int CUSTOMER_PICKUPS_PICKUP_UPDATED = (1 << 6);
    
    public static final int CUSTOMER_PICKUPS_PICKUP_FIRST_SYNC = (1 << 7);

    public static final int CUSTOMER_PICKUPS_PICKUP_CHAT_MESSAGES_CHANGED = (1 << 8);

    public static final int CUSTOMER_PICKUPS_SET_FEEDBACK_SUCCEEDED = (1 << 11);
    public static final int CUSTOMER_PICKUPS_SET_FEEDBACK_FAILED = (1 << 12);

    public static final int CUSTOMER_PICKUPS_SET_HOLD_SUCCEEDED = (1 << 9);
    public static final int CUSTOMER_PICKUPS_SET_HOLD_FAILED = (1 << 10);

    /**
     * CHAT_ flags take bits 0 to 6. The predefined-message fetch pair at bits 5 and 6 sits above
     * CHAT_MESSAGE_RECEIVED at bit 4.
     */
    public static final int CHAT_MESSAGE_SENT = (1 << 0);
    public static final int CHAT_MESSAGE_SEND_FAILED = (1 << 1);
    public static final int CHAT_MESSAGES_SYNCED = (1 << 2);
    public static final int CHAT_MESSAGES_SYNC_FAILED = (1 << 3);
    public static final int CHAT_MESSAGE_RECEIVED = (1 << 4);

    public static final int CHAT_FETCH_PREDEFINED_MESSAGES = (1 << 5);
    public static final int CHAT_FETCH_PREDEFINED_MESSAGES_FAILED = (1 << 6);

    public static final int HANDOFF_PROVIDER_CONNECTED = (1 << 0);
    public static final int HANDOFF_PROVIDER_AVAILABLE = (1 << 1);
    public static final int HANDOFF_PROVIDER_DISCONNECTED = (1 << 2);

    public static final int POI_LIST_SYNCED = (1 << 0);
    public static final int POI_ADDED = (1 << 1);
    public static final int POI_UPDATED = (1 << 2);
    public static final int POI_REMOVED = (1 << 3);

    /**
     * Each PAIRING_ result flag is followed by its failure flag on the next bit: claim at bits 0
     * and 1, get-code at bits 2 and 3.
     */
    public static final int PAIRING_CODE_CLAIMED = (1 << 0);
    public static final int PAIRING_CODE_FAILED = (1 << 1);
    public static final int PAIRING_GET_CODE_SUCCEEDED = (1 << 2);
    public static final int PAIRING_GET_CODE_FAILED = (1 << 3);

    /**
     * TICKET_FAILED is a TICKET_ flag at bit 20, between TICKET_REQUEST_FAILED (19) and
     * TICKET_ARRIVED (21). It keeps the TICKET_ bits 0 to 26 free of gaps and duplicates.
     */
    public static final int TICKET_FAILED = (1 << 20);

    public static final int CONFIG_TICKET_SENT_CHANGED = (1 << 2);
    public static final int CONFIG_ACCOUNTS_LINKED_CHANGED = (1 << 3);
    public static final int CONFIG_XOA_CHANGED = (1 << 0);
    public static final int CONFIG_LOCATION_SHARING_CHANGED = (1 << 1);
    /**
     * Mask of all four CONFIG_ flags, bits 0 to 3, equal to 0xF (15). It names its flags without
     * the class prefix, which compiles because all four are declared above it.
     */
    public static final int CONFIG_CHANGED = (CONFIG_TICKET_SENT_CHANGED | CONFIG_XOA_CHANGED | CONFIG_ACCOUNTS_LINKED_CHANGED | CONFIG_LOCATION_SHARING_CHANGED);

    public static final int FAVORITES_CHANGED = (1 << 0);

    public static final int DIRECTIONS_SUCCEEDED = (1 << 0);
    public static final int DIRECTIONS_FAILED = (1 << 1);
    /**
     * Mask of bits 0 and 1, equal to 3. DIRECTIONS_NOT_FOUND at bit 2 is declared after it and
     * left out, so (events & DIRECTIONS_CHANGED) != 0 is false for an event that carries only 1 <<
     * 2.
     */
    public static final int DIRECTIONS_CHANGED = (DIRECTIONS_SUCCEEDED | DIRECTIONS_FAILED);
    public static final int DIRECTIONS_NOT_FOUND = (1 << 2);

    public static final int CONFIRMATION_CODE_SENT = (1 << 0);
    public static final int CONFIRMATION_CODE_FAILED = (1 << 1);

    /**
     * USER_ACTIVE_TICKET_RESIGNING is a USER_ flag at bit 6, one above USER_AVATAR_NOT_UPLOADED.
     * It is declared after USER_CHANGED and is not part of that mask.
     */
    public static final int USER_ACTIVE_TICKET_RESIGNING = (1 << 6);

    /**
     * CONSENT_ flags use bits 0 to 6, each once, and are declared out of order. The manager sync
     * pair (5 and 6) and the revoke pair (3 and 4) come before the base flags at bits 0 to 2.
     */
    public static final int CONSENT_MANAGER_SYNCED      = (1 << 5);
    public static final int CONSENT_MANAGER_SYNC_FAILED = (1 << 6);
    public static final int CONSENT_REVOKE_SUCCEEDED    = (1 << 3);
    public static final int CONSENT_REVOKE_FAILED       = (1 << 4);
    public static final int CONSENT_REQUIRED            = (1 << 0);
    public static final int CONSENT_SUCCEEDED           = (1 << 1);
    public static final int CONSENT_FAILED              = (1 << 2);

    /**
     * LISTENER_ID_MIN and LISTENER_ID_MAX mark out the top 65,536 positive int values, counting
     * both ends. 0x7FFF0000 is 2147418112, far above every LISTENER_ kind number declared below.
     */
    public static final int LISTENER_ID_MIN = 0x7FFF0000;

    /**
     * This is Integer.MAX_VALUE, 2147483647. In Java int arithmetic, adding 1 to it wraps to
     * Integer.MIN_VALUE, so an id counter that reaches this bound cannot just be incremented.
     */
    public static final int LISTENER_ID_MAX = 0x7FFFFFFF;

    /**
     * LISTENER_ values are sequential integers, not bit flags, and ORing two of them yields
     * another kind's number. For example, LISTENER_PLATFORM | LISTENER_INVITE is 1 | 2 = 3, which
     * equals LISTENER_USER.
     */
    public static final int LISTENER_PLATFORM = 1;
    public static final int LISTENER_INVITE = 2;
    public static final int LISTENER_USER = 3;
    public static final int LISTENER_TICKET = 4;
    public static final int LISTENER_NETWORK = 5;
    public static final int LISTENER_BATTERY = 6;
    public static final int LISTENER_IMAGE = 7;
    public static final int LISTENER_LOCATION = 8;
    public static final int LISTENER_GROUPS = 9;
    public static final int LISTENER_GROUP = 10;
    public static final int LISTENER_CONFIG = 11;
    public static final int LISTENER_HANDOFF = 12;
    public static final int LISTENER_LINKED_ACCOUNTS = 13;
    public static final int LISTENER_APPLICATIONS = 14;
    public static final int LISTENER_TRIGGERS = 15;
    public static final int LISTENER_PLACE_SEARCH = 16;
    public static final int LISTENER_PAIRING = 17;
    public static final int LISTENER_FAVORITES = 18;
    public static final int LISTENER_DIRECTIONS = 19;
    public static final int LISTENER_CONFIRMATION_CODE = 20;
    public static final int LISTENER_CARDS = 21;
    public static final int LISTENER_CARD = 22;
    public static final int LISTENER_CARD_ACTIVITY = 23;
    public static final int LISTENER_CARD_MEMBER = 24;
    public static final int LISTENER_CARD_INVITE = 25;
    public static final int LISTENER_POIS = 26;
    public static final int LISTENER_INVITE_VIEWERS = 27;
    public static final int LISTENER_CONSENT = 28;
    /**
     * The numbering jumps from 28 to 30 here, and no constant in this class takes 29. The highest
     * number used is 33, so 34 is the first free value above the list.
     */
    public static final int LISTENER_CUSTOMER_PICKUPS = 30;
    public static final int LISTENER_CHAT = 31;
    public static final int LISTENER_ROUTE_PLANNER = 32;
    public static final int LISTENER_PREMIUM_INVITES = 33;
}
