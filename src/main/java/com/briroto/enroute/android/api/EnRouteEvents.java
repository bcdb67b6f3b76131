/*
 * Defines the listener identifiers and the event codes of each listener group. Within each group,
 * every event code is a single bit and no two codes share a bit, so several codes can be OR'ed
 * into one mask and tested with AND. The same bits are reused across groups. For example, 0x1 is
 * the list-changed event of four groups and the login-completed event of the manager group. An
 * event code therefore identifies an event only when it is paired with its listener identifier.
 */
package com.briroto.enroute.android.api;

/**
 * Listener identifiers and event types.
 */
public class EnRouteEvents
{
    /**
     * Listener identifiers are not a bit set: 0x0003 equals 0x0001 | 0x0002, so these values must
     * be compared whole, not masked.
     */
    public static final int LISTENER_ENROUTE_MANAGER = 0x0001;
    public static final int LISTENER_TASKS = 0x0002;
    public static final int LISTENER_AGENTS = 0x0003;
    public static final int LISTENER_SESSIONS = 0x0004;
    public static final int LISTENER_PICKUPS = 0x0008;

    // Events related to en route manager
    public static final int ENROUTE_MANAGER_LOGIN_COMPLETED = 0x00000001;
    public static final int ENROUTE_MANAGER_LOGGED_OUT = 0x00000002;
    public static final int ENROUTE_MANAGER_STARTED = 0x00000004;
    public static final int ENROUTE_MANAGER_STOPPED = 0x00000008;
    public static final int ENROUTE_MANAGER_SYNCED = 0x00000010;
    public static final int ENROUTE_MANAGER_SHOW_NOTIFICATION = 0x00000020;
    public static final int ENROUTE_MANAGER_AUTHENTICATION_NEEDED = 0x00000040;
    public static final int ENROUTE_MANAGER_ORG_CONFIG_UPDATED = 0x00000080;
    public static final int ENROUTE_MANAGER_SELF_AGENT_UPDATED = 0x00000100;
    public static final int ENROUTE_MANAGER_SHIFT_STARTED = 0x00000200;
    public static final int ENROUTE_MANAGER_SHIFT_COMPLETED = 0x00000400;
    public static final int ENROUTE_MANAGER_SHIFT_START_FAILED = 0x00000800;
    public static final int ENROUTE_MANAGER_SHIFT_COMPLETE_FAILED = 0x00001000;
    public static final int ENROUTE_MANAGER_LOCATION_ACCURACY_UPDATED = 0x2000;
    public static final int ENROUTE_MANAGER_ORG_PREDEFINED_MESSAGES_UPDATED = 0x4000;

    // Events related to tasks manager
    public static final int TASKS_TASK_LIST_CHANGED = 0x00000001;
    public static final int TASKS_TASK_STARTED = 0x00000002;
    public static final int TASKS_TASK_START_FAILED = 0x00000004;
    public static final int TASKS_OPERATION_COMPLETED = 0x00000008;
    public static final int TASKS_OPERATION_COMPLETION_FAILED = 0x00000010;
    public static final int TASKS_TASK_PHASE_CHANGED = 0x00000020;
    public static final int TASKS_OPERATION_TICKET_CHANGED = 0x00000040;
    /**
     * The extra leading zero in this literal and the next one does not change their values, which
     * are 0x80 (128) and 0x100 (256).
     */
    public static final int TASKS_TASK_METADATA_UPDATE_SUCCEEDED = 0x000000080;
    public static final int TASKS_TASK_METADATA_UPDATE_FAILED = 0x000000100;
    /**
     * Task flags are listed out of order. 0x200 (card messages of a task changed) and 0x400 (card
     * message status) have no constant here, and any new flag must avoid every value already taken
     * in this group.
     */
    public static final int TASKS_TASK_DURATION_CHANGED = 0x00001000;
    public static final int TASKS_TASK_DESTINATION_CHANGED = 0x00002000;
    public static final int TASKS_TASK_TRAVEL_MODE_CHANGED = 0x00000800;
    public static final int TASKS_TASK_TRANSFERRED = 0x00004000;
    public static final int TASKS_TASK_CHAT_MESSAGES_CHANGED = 0x00008000;
    public static final int TASKS_TASK_ROUTE_CHANGED = 0x00010000;
    public static final int TASKS_TASK_CREATED = 0x00020000;
    /**
     * The highest task bit in use is 0x40000, set by this constant.
     */
    public static final int TASKS_TASK_CREATE_FAILED = 0x00040000;

    // Events related to agents manager
    public static final int AGENTS_AGENT_CREATED = 0x00000002;
    public static final int AGENTS_AGENT_LIST_CHANGED = 0x00000001;
    public static final int AGENTS_AGENT_CREATION_FAILED = 0x00000004;
    public static final int AGENTS_AGENT_UPDATED = 0x00000008;
    public static final int AGENTS_AGENT_UPDATE_FAILED = 0x00000010;

    // Events related to session manager
    public static final int SESSIONS_SESSION_LIST_CHANGED = 0x00000001;
    public static final int SESSIONS_SESSION_STARTED = 0x00000002;
    public static final int SESSIONS_SESSION_START_FAILED = 0x00000004;
    public static final int SESSIONS_SESSION_COMPLETED = 0x00000008;
    public static final int SESSIONS_SESSION_COMPLETION_FAILED = 0x00000010;
    public static final int SESSIONS_SESSION_ACTIVE_TASK_CHANGED = 0x00000020;
    public static final int SESSIONS_SESSION_ACTIVE_TASK_PHASE_CHANGED = 0x00000040;
    public static final int SESSIONS_SESSION_COMPLETION_DELAYED = 0x00000080;
    public static final int SESSIONS_SESSION_ARRIVE_FAILED = 0x00000100;
    public static final int SESSIONS_SESSION_DEPART_FAILED = 0x00000200;
    public static final int SESSIONS_SESSION_ACTIVE_TASK_ROUTE_UPDATED = 0x00000400;

    // Events related to pickup manager
    public static final int PICKUPS_PICKUP_LIST_CHANGED = 0x00000001;
    public static final int PICKUPS_PICKUP_ACCEPTED = 0x00000002;
    public static final int PICKUPS_PICKUP_COMPLETED = 0x00000004;
    public static final int PICKUPS_PICKUP_FAILED_TO_COMPLETE = 0x00000008;
    public static final int PICKUPS_PICKUP_PHASE_UPDATED = 0x00000010;
    public static final int PICKUPS_PICKUP_PHASE_UPDATE_FAILED = 0x00000020;
    /**
     * Pickup bits are not contiguous: 0x200 and 0x400 have no pickup constant. 0x800, 0x1000 and
     * 0x2000 are declared among the lower bits, and 0x2000 is the highest pickup bit in use.
     */
    public static final int PICKUPS_PICKUP_MESSAGES_CHANGED = 0x00000800;
    public static final int PICKUPS_PICKUP_CHANGED = 0x1000;
    public static final int PICKUPS_PICKUP_ASSIGNED = 0x00000040;
    public static final int PICKUPS_PICKUP_ASSIGN_FAILED = 0x00000080;
    public static final int PICKUPS_PICKUP_TICKET_AVAILABLE = 0x00000100;
    public static final int PICKUPS_PICKUP_CHAT_MESSAGES_CHANGED = 0x00002000;
}
