/*
 * Turns a numeric listener event into readable log text. A single static method picks a group by
 * callbackType and tests that group's bit masks in a fixed order. For each bit it finds, it
 * appends that bit's name and clears the bit from type. Whatever bits are left are then printed as
 * one raw value through Helpers.toString. The class holds no state and needs no call order, and
 * its trivial asString pass-through wraps every piece of text that comes from another object.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.Helpers;

/**
 * Has no fields and only static members, so callers use the class name directly and never need an
 * instance.
 */
public class EventsFormatter
{
    /**
     * Builds a one-line log text for one event: a "[LISTENER_...]" tag picked by callbackType,
     * then a name for each set bit of type that this group knows, then "EVENTS_" with any bits
     * left unnamed, then "{obj}" when obj is non-null. Every piece ends with a space, so a
     * non-empty result always ends with one. If callbackType and type are 0 and obj is null, the
     * result is empty. The briroto argument is not read here.
     */
    public static String format(GBriroto briroto, int callbackType, int type, Object obj)
    {
        // Starts empty, so callbackType 0 with type 0 and a null obj returns "". Every later piece
        // is appended, never inserted, so the order of the tests below is the order of the words
        // in the output.
        String str = "";

        // Each branch handles one callbackType. In most branches the tag is joined to the name of
        // bit 1, so the tag is written exactly once whether or not that bit is set. Bit 1 is then
        // cleared so it does not also reach the EVENTS_ suffix.
        if (1 == callbackType)
        {
            if ((type & 1) != 0)
            {
                str += "[LISTENER_PLATFORM] PLATFORM_ACCOUNT_CREATED ";
                // Clearing each named bit right after printing it keeps the final EVENTS_ part
                // limited to bits this group has no name for. Example: callbackType 1 with type
                // 0x5 gives "[LISTENER_PLATFORM] PLATFORM_ACCOUNT_CREATED PLATFORM_LOGIN_SUCCEEDED
                // ", and type ends at 0.
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_PLATFORM] ";
            }

            // The bits are tested one after another rather than with else-if, so a type that
            // combines several flags yields several names on one line.
            if ((type & 2) != 0)
            {
                str += "PLATFORM_ACCOUNT_CREATE_FAILED ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "PLATFORM_LOGIN_SUCCEEDED ";
                type &= ~4;
            }
            if ((type & 8) != 0)
            {
                str += "PLATFORM_LOGIN_FAILED ";
                type &= ~8;
            }
            if ((type & 0x10) != 0)
            {
                str += "PLATFORM_SESSION_FAILED ";
                type &= ~0x10;
            }
            if ((type & 0x20) != 0)
            {
                str += "PLATFORM_SYNCED_WITH_SERVER ";
                type &= ~0x20;
            }
            if ((type & 0x40) != 0)
            {
                str += "PLATFORM_STARTED ";
                type &= ~0x40;
            }
            if ((type & 0x80) != 0)
            {
                str += "PLATFORM_STOPPED ";
                type &= ~0x80;
            }
            if ((type & 0x100) != 0)
            {
                str += "PLATFORM_LOCATION ";
                type &= ~0x100;
            }
            if ((type & 0x200) != 0)
            {
                str += "PLATFORM_LOCATIONS_APPENDED ";
                type &= ~0x200;
            }
            if ((type & 0x400) != 0)
            {
                str += "PLATFORM_DATA_APPENDED ";
                type &= ~0x400;
            }
            if ((type & 0x800) != 0)
            {
                str += "PLATFORM_USER_ADDED ";
                type &= ~0x800;
            }
            if ((type & 0x1000) != 0)
            {
                str += "PLATFORM_USER_REMOVED ";
                type &= ~0x1000;
            }
            if ((type & 0x2000) != 0)
            {
                str += "PLATFORM_USER_CHANGED ";
                type &= ~0x2000;
            }
            if ((type & 0x7900) != 0)
            {
                str += "PLATFORM_USER_LIST_CHANGED ";
                type &= ~0x7900;
            }
            if ((type & 0x4000) != 0)
            {
                str += "PLATFORM_USER_LIST_REORDERED ";
                type &= ~0x4000;
            }
            if ((type & 0x8000) != 0)
            {
                str += "PLATFORM_TICKET_ADDED ";
                type &= ~0x8000;
            }
            if ((type & 0x10000) != 0)
            {
                str += "PLATFORM_TICKET_REMOVED ";
                type &= ~0x10000;
            }
            if ((type & 0x20000) != 0)
            {
                str += "PLATFORM_TICKET_CHANGED ";
                type &= ~0x20000;
            }
            if ((type & 0x40000) != 0)
            {
                str += "PLATFORM_TICKET_LIST_REORDERED ";
                type &= ~0x40000;
            }
            if ((type & 0x80000) != 0)
            {
                str += "PLATFORM_TICKET_ARRIVED ";
                type &= ~0x80000;
            }
            if ((type & 0x100000) != 0)
            {
                str += "PLATFORM_INVITE_TICKET ";
                type &= ~0x100000;
            }
            if ((type & 0x200000) != 0)
            {
                str += "PLATFORM_INVITE_REQUEST ";
                type &= ~0x200000;
            }
            // Bits 0x400000 through 0x4000000 have no name in this group, so when set they survive
            // to the EVENTS_ suffix alongside any higher unnamed bits.
            if ((type & 0x8000000) != 0)
            {
                str += "PLATFORM_RATE_LIMITED ";
                type &= ~0x8000000;
            }
            if ((type & 0xf8000) != 0)
            {
                str += "PLATFORM_TICKET_LIST_CHANGED ";
                type &= ~0xf8000;
            }
        }
        else if (2 == callbackType)
        {
            // Only bits 1 and 2 are named here. For example, type 0x6 prints "[LISTENER_INVITE]
            // INVITE_INVALID_CODE " and then EVENTS_ with the text of 4.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_INVITE] INVITE_DECODED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_INVITE] ";
            }

            if ((type & 2) != 0)
            {
                str += "INVITE_INVALID_CODE ";
                type &= ~2;
            }
        }
        else if (3 == callbackType)
        {
            if ((type & 1) != 0)
            {
                str += "[LISTENER_USER] USER_NICKNAME_CHANGED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_USER] ";
            }

            // Bit 0x40 is tested before bit 2, so when both are set USER_ACTIVE_TICKET_RESIGNING
            // is written ahead of USER_ACTIVE_TICKET_CHANGED. Reordering these tests changes the
            // log text.
            if ((type & 0x40) != 0)
            {
                str += "USER_ACTIVE_TICKET_RESIGNING ";
                type &= ~0x40;
            }
            if ((type & 2) != 0)
            {
                str += "USER_ACTIVE_TICKET_CHANGED ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "USER_TICKET_ADDED ";
                type &= ~4;
            }
            if ((type & 8) != 0)
            {
                str += "USER_TICKET_REMOVED ";
                type &= ~8;
            }
            if ((type & 0x10) != 0)
            {
                str += "USER_AVATAR_UPLOADED ";
                type &= ~0x10;
            }
            if ((type & 0x20) != 0)
            {
                str += "USER_AVATAR_NOT_UPLOADED ";
                type &= ~0x20;
            }
        }
        else if (5 == callbackType)
        {
            // Bits 4, 8 and 0x20 have no name in this group. Type 0x7 prints NETWORK_START_FAILING
            // and NETWORK_RECOVERED, then EVENTS_ with the text of 4.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_NETWORK] NETWORK_START_FAILING ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_NETWORK] ";
            }

            if ((type & 2) != 0)
            {
                str += "NETWORK_RECOVERED ";
                type &= ~2;
            }
            if ((type & 0x10) != 0)
            {
                str += "NETWORK_WILL_SEND_REQUEST ";
                type &= ~0x10;
            }
            if ((type & 0x40) != 0)
            {
                str += "NETWORK_IS_SENDING_REQUEST ";
                type &= ~0x40;
            }
            if ((type & 0x80) != 0)
            {
                str += "NETWORK_POST_RATE_CALCULATED ";
                type &= ~0x80;
            }
            if ((type & 0x100) != 0)
            {
                str += "NETWORK_RESPONSE_RECEIVED ";
                type &= ~0x100;
            }
            if ((type & 0x200) != 0)
            {
                str += "NETWORK_CLOCKS_SYNCED ";
                type &= ~0x200;
            }
        }
        else if (18 == callbackType)
        {
            // Single-event groups such as this one name only bit 1, so every other set bit goes to
            // the EVENTS_ suffix.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_FAVORITES] FAVORITES_CHANGED ";
                type &= ~1;
            }
            else
            {
                // When bit 1 is clear the tag is still written on its own, so even type 0 yields
                // "[LISTENER_FAVORITES] " and the log shows which group the event came from.
                str += "[LISTENER_FAVORITES] ";
            }
        }
        else if (27 == callbackType)
        {
            // Bits 1, 2 and 4 are named here, in ascending order. Type 0x6 gives the bare tag
            // followed by INVITE_VIEWERS_REMOVED and INVITE_VIEWERS_CLEARED.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_INVITE_VIEWERS] INVITE_VIEWERS_ADDED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_INVITE_VIEWERS] ";
            }

            if ((type & 2) != 0)
            {
                str += "INVITE_VIEWERS_REMOVED ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "INVITE_VIEWERS_CLEARED ";
                type &= ~4;
            }
        }
        else if (28 == callbackType)
        {
            if ((type & 1) != 0)
            {
                str += "[LISTENER_CONSENT] CONSENT_REQUIRED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_CONSENT] ";
            }

            // Bit 4 (failed) is checked before bit 2 (succeeded), so with both set the failure
            // name comes first. Type 0x7 prints CONSENT_REQUIRED, CONSENT_FAILED,
            // CONSENT_SUCCEEDED in that order.
            if ((type & 4) != 0)
            {
                str += "CONSENT_FAILED ";
                type &= ~4;
            }
            if ((type & 2) != 0)
            {
                str += "CONSENT_SUCCEEDED ";
                type &= ~2;
            }
        }
        else if (8 == callbackType)
        {
            // Bits 2, 4, 8, 0x40 and 0x80 have no name in this group and fall through to EVENTS_.
            // Type 0x11, for example, prints LOCATION_STATE_CHANGED and LOCATION_REGION_ENTERED
            // and leaves type at 0.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_LOCATION] LOCATION_STATE_CHANGED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_LOCATION] ";
            }

            if ((type & 0x10) != 0)
            {
                str += "LOCATION_REGION_ENTERED ";
                type &= ~0x10;
            }
            if ((type & 0x20) != 0)
            {
                str += "LOCATION_REGION_LEFT ";
                type &= ~0x20;
            }
            if ((type & 0x100) != 0)
            {
                str += "LOCATION_PROFILE_CHANGED ";
                type &= ~0x100;
            }
            if ((type & 0x200) != 0)
            {
                str += "LOCATION_PROVIDER_STOPPED ";
                type &= ~0x200;
            }
        }
        else if (6 == callbackType)
        {
            // Only bit 1 is named for this group. A type of 0x3 writes BATTERY_STATE_CHANGED, then
            // EVENTS_ with the text of 2.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_BATTERY] BATTERY_STATE_CHANGED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_BATTERY] ";
            }
        }
        else if (17 == callbackType)
        {
            // Four bits, 1 through 8, are named in ascending order. Any bit from 0x10 upward is
            // reported only through the EVENTS_ suffix.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_PAIRING] PAIRING_CODE_CLAIMED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_PAIRING] ";
            }

            if ((type & 2) != 0)
            {
                str += "PAIRING_CODE_FAILED ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "PAIRING_GET_CODE_SUCCEEDED ";
                type &= ~4;
            }
            if ((type & 8) != 0)
            {
                str += "PAIRING_GET_CODE_FAILED ";
                type &= ~8;
            }
        }
        else if (13 == callbackType)
        {
            // Eight bits, 1 through 0x80, are named here in ascending order. For this group only
            // bits at 0x100 and above can reach EVENTS_.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_LINKED_ACCOUNTS] ACCOUNT_LINK_SUCCEEDED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_LINKED_ACCOUNTS] ";
            }

            if ((type & 2) != 0)
            {
                str += "ACCOUNT_LINK_FAILED ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "ACCOUNT_UNLINK_SUCCEEDED ";
                type &= ~4;
            }
            if ((type & 8) != 0)
            {
                str += "ACCOUNT_UNLINK_FAILED ";
                type &= ~8;
            }
            if ((type & 0x10) != 0)
            {
                str += "ACCOUNT_REFRESH_SUCCEEDED ";
                type &= ~0x10;
            }
            if ((type & 0x20) != 0)
            {
                str += "ACCOUNT_REFRESH_FAILED ";
                type &= ~0x20;
            }
            if ((type & 0x40) != 0)
            {
                str += "ACCOUNT_LIST_REFRESH_SUCCEEDED ";
                type &= ~0x40;
            }
            if ((type & 0x80) != 0)
            {
                str += "ACCOUNT_LIST_REFRESH_FAILED ";
                type &= ~0x80;
            }
        }
        else if (7 == callbackType)
        {
            // Names only bit 1, like the other single-event groups. Type 0 gives just the tag.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_IMAGE] IMAGE_CHANGED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_IMAGE] ";
            }
        }
        else if (4 == callbackType)
        {
            // Bits 8 and 0x400 get no name of their own in this group. They stay set and are
            // picked up by the TICKET_CHANGED test at the end of the branch.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_TICKET] TICKET_CREATED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_TICKET] ";
            }

            if ((type & 2) != 0)
            {
                str += "TICKET_EXPIRED ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "TICKET_FIRST_VIEWED ";
                type &= ~4;
            }
            if ((type & 0x10) != 0)
            {
                str += "TICKET_DURATION_CHANGED ";
                type &= ~0x10;
            }
            if ((type & 0x20) != 0)
            {
                str += "TICKET_MESSAGE_CHANGED ";
                type &= ~0x20;
            }
            if ((type & 0x40) != 0)
            {
                str += "TICKET_DESTINATION_CHANGED ";
                type &= ~0x40;
            }
            if ((type & 0x80) != 0)
            {
                str += "TICKET_TRACK_CHANGED ";
                type &= ~0x80;
            }
            if ((type & 0x100) != 0)
            {
                str += "TICKET_ETA_CHANGED ";
                type &= ~0x100;
            }
            if ((type & 0x200) != 0)
            {
                str += "TICKET_ROUTE_CHANGED ";
                type &= ~0x200;
            }
            if ((type & 0x800) != 0)
            {
                str += "TICKET_INVALID_CODE ";
                type &= ~0x800;
            }
            if ((type & 0x1000) != 0)
            {
                str += "TICKET_INVITE_CREATED ";
                type &= ~0x1000;
            }
            if ((type & 0x2000) != 0)
            {
                str += "TICKET_INVITE_SENT ";
                type &= ~0x2000;
            }
            if ((type & 0x4000) != 0)
            {
                str += "TICKET_INVITE_UPDATED ";
                type &= ~0x4000;
            }
            if ((type & 0x8000) != 0)
            {
                str += "TICKET_INVITE_REMOVED ";
                type &= ~0x8000;
            }
            if ((type & 0x10000) != 0)
            {
                str += "TICKET_INVITE_FAILED ";
                type &= ~0x10000;
            }
            if ((type & 0x20000) != 0)
            {
                str += "TICKET_REQUEST_CREATED ";
                type &= ~0x20000;
            }
            if ((type & 0x40000) != 0)
            {
                str += "TICKET_REQUEST_SENT ";
                type &= ~0x40000;
            }
            if ((type & 0x80000) != 0)
            {
                str += "TICKET_REQUEST_FAILED ";
                type &= ~0x80000;
            }
            if ((type & 0x100000) != 0)
            {
                str += "TICKET_FAILED ";
                type &= ~0x100000;
            }
            if ((type & 0x200000) != 0)
            {
                str += "TICKET_ARRIVED ";
                type &= ~0x200000;
            }
            if ((type & 0x400000) != 0)
            {
                str += "TICKET_DATA_APPENDED ";
                type &= ~0x400000;
            }
            if ((type & 0x800000) != 0)
            {
                str += "TICKET_DATA_CLEARED ";
                type &= ~0x800000;
            }
            if ((type & 0x1000000) != 0)
            {
                str += "TICKET_TRANSFERRED ";
                type &= ~0x1000000;
            }
            if ((type & 0x2000000) != 0)
            {
                str += "TICKET_NOT_TRANSFERRED ";
                type &= ~0x2000000;
            }
            if ((type & 0x4000000) != 0)
            {
                str += "TICKET_COMPLETED ";
                type &= ~0x4000000;
            }
            if ((type & 0x1f000) != 0)
            {
                str += "TICKET_INVITE_CHANGED ";
                type &= ~0x1f000;
            }
            // By this point every bit of 0x531f7fa except 8 and 0x400 has been cleared by an
            // earlier test. TICKET_CHANGED is therefore written only when one of those two is set,
            // and clearing the mask keeps them out of EVENTS_. Example: type 0x401 prints
            // TICKET_CREATED then TICKET_CHANGED.
            if ((type & 0x531f7fa) != 0)
            {
                str += "TICKET_CHANGED ";
                type &= ~0x531f7fa;
            }
        }
        else if (9 == callbackType)
        {
            // Bit 0x10 and every bit above 0x20 have no name in this group. Type 0x30 prints
            // GROUPS_SYNCED_WITH_SERVER, then EVENTS_ with the text of 0x10.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_GROUPS] GROUPS_INVITE ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_GROUPS] ";
            }

            if ((type & 2) != 0)
            {
                str += "GROUPS_DECODED ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "GROUPS_GROUP_ADDED ";
                type &= ~4;
            }
            if ((type & 8) != 0)
            {
                str += "GROUPS_GROUP_REMOVED ";
                type &= ~8;
            }
            if ((type & 0x20) != 0)
            {
                str += "GROUPS_SYNCED_WITH_SERVER ";
                type &= ~0x20;
            }
        }
        else if (10 == callbackType)
        {
            // Bits 0x80, 0x800 through 0x20000, and any bit above 0x100000 are unnamed here and
            // reach the EVENTS_ suffix when set.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_GROUP] GROUP_INVALID_CODE ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_GROUP] ";
            }

            if ((type & 2) != 0)
            {
                str += "GROUP_INVITE_CREATED ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "GROUP_INVITE_SENT ";
                type &= ~4;
            }
            if ((type & 8) != 0)
            {
                str += "GROUP_INVITE_FAILED ";
                type &= ~8;
            }
            if ((type & 0x10) != 0)
            {
                str += "GROUP_MEMBER_ADDED ";
                type &= ~0x10;
            }
            if ((type & 0x20) != 0)
            {
                str += "GROUP_MEMBER_REMOVED ";
                type &= ~0x20;
            }
            if ((type & 0x40) != 0)
            {
                str += "GROUP_ORDER_CHANGED ";
                type &= ~0x40;
            }
            if ((type & 0x100) != 0)
            {
                str += "GROUP_FIRST_VIEWED ";
                type &= ~0x100;
            }
            if ((type & 0x200) != 0)
            {
                str += "GROUP_MEMBER_TICKET_CHANGED ";
                type &= ~0x200;
            }
            if ((type & 0x400) != 0)
            {
                str += "GROUP_MEMBER_TICKET_RESIGNING ";
                type &= ~0x400;
            }
            if ((type & 0x40000) != 0)
            {
                str += "GROUP_FAILED ";
                type &= ~0x40000;
            }
            if ((type & 0x80000) != 0)
            {
                str += "GROUP_NAME_CHANGED ";
                type &= ~0x80000;
            }
            if ((type & 0x100000) != 0)
            {
                str += "GROUP_CREATED ";
                type &= ~0x100000;
            }
        }
        else if (16 == callbackType)
        {
            // Two bits are named. Type 0x2 writes the bare tag followed by PLACE_SEARCH_FAILED.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_PLACE_SEARCH] PLACE_SEARCH_COMPLETED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_PLACE_SEARCH] ";
            }

            if ((type & 2) != 0)
            {
                str += "PLACE_SEARCH_FAILED ";
                type &= ~2;
            }
        }
        else if (65542 == callbackType)
        {
            // callbackType values above 0xFFFF, such as 65542, are compared like any other int, so
            // this branch is reached only by that exact value.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_PUSH] PUSH_INVITE ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_PUSH] ";
            }

            if ((type & 2) != 0)
            {
                str += "PUSH_GROUP ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "PUSH_VIEWER ";
                type &= ~4;
            }
            if ((type & 8) != 0)
            {
                str += "PUSH_DATA_VALUE ";
                type &= ~8;
            }
            if ((type & 0x10) != 0)
            {
                str += "PUSH_REFRESH ";
                type &= ~0x10;
            }
        }
        else if (21 == callbackType)
        {
            // This group pairs its tag with bit 2 instead of bit 1, so bit 1 has no name here.
            // Type 0x3 gives the tag with CARD_MANAGER_CARD_ADDED, then EVENTS_ with the text of
            // 1.
            if ((type & 2) != 0)
            {
                str += "[LISTENER_CARDS] CARD_MANAGER_CARD_ADDED ";
                type &= ~2;
            }
            else
            {
                str += "[LISTENER_CARDS] ";
            }

            if ((type & 4) != 0)
            {
                str += "CARD_MANAGER_CARD_REMOVED ";
                type &= ~4;
            }
            if ((type & 8) != 0)
            {
                str += "CARD_MANAGER_SYNCED ";
                type &= ~8;
            }
            if ((type & 0x10) != 0)
            {
                str += "CARD_MANAGER_SYNC_FAILED ";
                type &= ~0x10;
            }
            if ((type & 0x20) != 0)
            {
                str += "CARD_MANAGER_CARD_TYPES_UPDATED ";
                type &= ~0x20;
            }
        }
        else if (22 == callbackType)
        {
            if ((type & 1) != 0)
            {
                str += "[LISTENER_CARD] CARD_STATE_CHANGED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_CARD] ";
            }

            // Bits 2, 4, 0x10 and 0x200 through 0x1000 are not named in this group. A type
            // carrying any of them ends with an EVENTS_ part.
            if ((type & 8) != 0)
            {
                str += "CARD_NAME_UPDATED ";
                type &= ~8;
            }
            if ((type & 0x20) != 0)
            {
                str += "CARD_MEMBER_ADDED ";
                type &= ~0x20;
            }
            if ((type & 0x40) != 0)
            {
                str += "CARD_MEMBER_REMOVED ";
                type &= ~0x40;
            }
            if ((type & 0x80) != 0)
            {
                str += "CARD_INVITE_ADDED ";
                type &= ~0x80;
            }
            if ((type & 0x100) != 0)
            {
                str += "CARD_INVITE_REMOVED ";
                type &= ~0x100;
            }
            if ((type & 0x2000) != 0)
            {
                str += "CARD_MEMBER_DELETE_FAILED ";
                type &= ~0x2000;
            }
            if ((type & 0x4000) != 0)
            {
                str += "CARD_REQUEST_FAILED ";
                type &= ~0x4000;
            }
        }
        else if (23 == callbackType)
        {
            // Bits 1 and 2 are named. Type 0x3 prints CARD_ACTIVITY_CHANGED then
            // CARD_ACTIVITY_SYNCED with nothing left over.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_CARD_ACTIVITY] CARD_ACTIVITY_CHANGED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_CARD_ACTIVITY] ";
            }

            if ((type & 2) != 0)
            {
                str += "CARD_ACTIVITY_SYNCED ";
                type &= ~2;
            }
        }
        else if (24 == callbackType)
        {
            // Bit 8 is skipped between CARD_MEMBER_TICKET_DECODED (4) and
            // CARD_MEMBER_STARTED_REQUESTING (0x10), so a set bit 8 appears only in the EVENTS_
            // suffix.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_CARD_MEMBER] CARD_MEMBER_STARTED_SHARING ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_CARD_MEMBER] ";
            }

            if ((type & 2) != 0)
            {
                str += "CARD_MEMBER_STOPPED_SHARING ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "CARD_MEMBER_TICKET_DECODED ";
                type &= ~4;
            }
            if ((type & 0x10) != 0)
            {
                str += "CARD_MEMBER_STARTED_REQUESTING ";
                type &= ~0x10;
            }
            if ((type & 0x20) != 0)
            {
                str += "CARD_MEMBER_STOPPED_REQUESTING ";
                type &= ~0x20;
            }
            if ((type & 0x40) != 0)
            {
                str += "CARD_MEMBER_REQUEST_DECODED ";
                type &= ~0x40;
            }
            if ((type & 0x80) != 0)
            {
                str += "CARD_MEMBER_REQUEST_DECLINED ";
                type &= ~0x80;
            }
            if ((type & 0x100) != 0)
            {
                str += "CARD_MEMBER_STATE_CHANGED ";
                type &= ~0x100;
            }
        }
        else if (25 == callbackType)
        {
            // Three bits, 1, 2 and 4, are named. Type 0x5 prints CARD_INVITE_CREATED and
            // CARD_INVITE_FAILED.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_CARD_INVITE] CARD_INVITE_CREATED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_CARD_INVITE] ";
            }

            if ((type & 2) != 0)
            {
                str += "CARD_INVITE_SENT ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "CARD_INVITE_FAILED ";
                type &= ~4;
            }
        }
        else if (65540 == callbackType)
        {
            // Names only bit 1. Any other set bit is printed raw after EVENTS_.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_CALENDAR] CALENDAR_CHANGED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_CALENDAR] ";
            }
        }
        else if (65538 == callbackType)
        {
            // Writes the same [LISTENER_PLATFORM] tag as callbackType 1 but names a different set
            // of bits, so in the log the event names, not the tag, tell the two apart.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_PLATFORM] PLATFORM_URL_INVITES ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_PLATFORM] ";
            }

            if ((type & 2) != 0)
            {
                str += "PLATFORM_URL_TICKET ";
                type &= ~2;
            }
            if ((type & 4) != 0)
            {
                str += "PLATFORM_URL_SCREEN ";
                type &= ~4;
            }
            if ((type & 8) != 0)
            {
                str += "PLATFORM_URL_GROUPS ";
                type &= ~8;
            }
            if ((type & 0x10) != 0)
            {
                str += "PLATFORM_NOTIFICATION ";
                type &= ~0x10;
            }
            if ((type & 0x20) != 0)
            {
                str += "PLATFORM_STANDALONE_USER_ADDED ";
                type &= ~0x20;
            }
            if ((type & 0x40) != 0)
            {
                str += "PLATFORM_STANDALONE_USER_REMOVED ";
                type &= ~0x40;
            }
            if ((type & 0x80) != 0)
            {
                str += "PLATFORM_LOGGING_ENABLED ";
                type &= ~0x80;
            }
            if ((type & 0x100) != 0)
            {
                str += "PLATFORM_LOGGING_DISABLED ";
                type &= ~0x100;
            }
            if ((type & 0x200) != 0)
            {
                str += "PLATFORM_DEVICE_REGISTERED ";
                type &= ~0x200;
            }
            if ((type & 0x400) != 0)
            {
                str += "PLATFORM_DEVICE_UNREGISTERED ";
                type &= ~0x400;
            }
            // 0x1000000 is tested before 0x1000, so PLATFORM_STATE_CHANGED precedes
            // PLATFORM_USER_MESSAGE when both are set. Bit 0x800 and bits 0x10000 through 0x800000
            // remain unnamed.
            if ((type & 0x1000000) != 0)
            {
                str += "PLATFORM_STATE_CHANGED ";
                type &= ~0x1000000;
            }
            if ((type & 0x1000) != 0)
            {
                str += "PLATFORM_USER_MESSAGE ";
                type &= ~0x1000;
            }
            if ((type & 0x2000) != 0)
            {
                str += "PLATFORM_SHARING ";
                type &= ~0x2000;
            }
            if ((type & 0x4000) != 0)
            {
                str += "PLATFORM_NOT_SHARING ";
                type &= ~0x4000;
            }
            if ((type & 0x8000) != 0)
            {
                str += "PLATFORM_WRONG_SERVER ";
                type &= ~0x8000;
            }
        }
        else if (65539 == callbackType)
        {
            // Names only bit 1 for this group. Other bits are left for the EVENTS_ suffix.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_PERSONS] SEARCH_COMPLETED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_PERSONS] ";
            }
        }
        else if (11 == callbackType)
        {
            if ((type & 1) != 0)
            {
                str += "[LISTENER_CONFIG] CONFIG_XOA_CHANGED ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_CONFIG] ";
            }

            if ((type & 2) != 0)
            {
                str += "CONFIG_LOCATION_SHARING_CHANGED ";
                type &= ~2;
            }
            // Bits 1 and 2 are already cleared when this runs, so CONFIG_CHANGED is written only
            // for bits 4 or 8, and clearing 0xf keeps those out of EVENTS_. Example: type 0x5
            // prints CONFIG_XOA_CHANGED then CONFIG_CHANGED.
            if ((type & 0xf) != 0)
            {
                str += "CONFIG_CHANGED ";
                type &= ~0xf;
            }
        }
        else if (20 == callbackType)
        {
            // Bits 1 and 2 are named. Type 0x3 prints CONFIRMATION_CODE_SENT and
            // CONFIRMATION_CODE_FAILED.
            if ((type & 1) != 0)
            {
                str += "[LISTENER_CONFIRMATION_CODE] CONFIRMATION_CODE_SENT ";
                type &= ~1;
            }
            else
            {
                str += "[LISTENER_CONFIRMATION_CODE] ";
            }

            if ((type & 2) != 0)
            {
                str += "CONFIRMATION_CODE_FAILED ";
                type &= ~2;
            }
        }
        else if (0 != callbackType)
        {
            // Any other nonzero callbackType gets a generic tag built from Helpers.toString. type
            // is untouched on this path, so all of its bits go to the EVENTS_ suffix. callbackType
            // 0 skips every branch and gets no tag at all.
            str += "[LISTENER_" + asString(Helpers.toString(callbackType)) + "] ";
        }

        // Any bits not recognized above are printed as a raw number.
        if (0 != type)
        {
            // Leftover bits are printed as a single value, so leftover 4 and 8 appear as the text
            // of 12, not as two entries. A negative type always reaches this step, since no group
            // names bit 31.
            str += "EVENTS_";
            str += asString(Helpers.toString(type));
            str += " ";
        }

        if (null != obj)
        {
            str += "{";
            // toString is called only after the null check. If that call itself returns null,
            // asString passes it on and the concatenation writes the text null.
            str += asString(obj.toString());
            str += "} ";
        }

        // Never null; at worst the empty string.
        return str;
    }

    /**
     * Returns its argument unchanged, null included. format routes both Helpers.toString results
     * and obj.toString() through it, so changing it changes how all three of those pieces are
     * rendered.
     */
    public static String asString(String str)
    {
        return str;
    }
}
