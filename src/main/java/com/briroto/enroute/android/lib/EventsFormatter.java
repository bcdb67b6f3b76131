/*
 * Turns an event category and its bit flags into one space-separated line of text for logging. The
 * events value picks a bracketed category tag. Then each known bit in the detail flags adds its
 * name and is cleared from a working copy, so the bits left at the end are exactly those without a
 * name. Unnamed bits and any non-null extras are appended last. Every label, flag name and extra
 * goes through s.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Helpers;

public class EventsFormatter
{
    /**
     * Each token appended ends in one space, so the result keeps a trailing space. Events values
     * other than 1, 2, 3, 4 and 8 add no tag and leave every set bit to the unnamed-bits step.
     * With such an events value, zero details and null extras, the result is the empty string.
     */
    public static String format(final int events, final int details, final Object extra1, final Object extra2)
    {
        String msg = "";
        // Working copy of the details: clearing each named bit here leaves only the unnamed bits
        // for the check at the end, while details itself stays untouched.
        int flags = details;
        // Example: events 1 with details 0x5 yields "[LISTENER_ENROUTE_MANAGER]
        // ENROUTE_MANAGER_LOGIN_COMPLETED ENROUTE_MANAGER_STARTED " and leaves flags at 0.
        if (1 == events)
        {
            msg += "[" + s("LISTENER_ENROUTE_MANAGER") + "] ";
            // Bits are tested from lowest to highest, so within a category the names always appear
            // in ascending bit order.
            if ((flags & 0x1) != 0)
            {
                msg += s("ENROUTE_MANAGER_LOGIN_COMPLETED") + " ";
                flags &= ~0x1;
            }
            if ((flags & 0x2) != 0)
            {
                msg += s("ENROUTE_MANAGER_LOGGED_OUT") + " ";
                flags &= ~0x2;
            }
            if ((flags & 0x4) != 0)
            {
                msg += s("ENROUTE_MANAGER_STARTED") + " ";
                flags &= ~0x4;
            }
            if ((flags & 0x8) != 0)
            {
                msg += s("ENROUTE_MANAGER_STOPPED") + " ";
                flags &= ~0x8;
            }
            if ((flags & 0x10) != 0)
            {
                msg += s("ENROUTE_MANAGER_SYNCED") + " ";
                flags &= ~0x10;
            }
            if ((flags & 0x20) != 0)
            {
                msg += s("ENROUTE_MANAGER_SHOW_NOTIFICATION") + " ";
                flags &= ~0x20;
            }
            if ((flags & 0x40) != 0)
            {
                msg += s("ENROUTE_MANAGER_AUTHENTICATION_NEEDED") + " ";
                flags &= ~0x40;
            }
            if ((flags & 0x80) != 0)
            {
                msg += s("ENROUTE_MANAGER_ORG_CONFIG_UPDATED") + " ";
                flags &= ~0x80;
            }
            if ((flags & 0x100) != 0)
            {
                msg += s("ENROUTE_MANAGER_SELF_AGENT_UPDATED") + " ";
                flags &= ~0x100;
            }
        }
        else if (2 == events)
        {
            msg += "[" + s("LISTENER_TASKS") + "] ";
            if ((flags & 0x1) != 0)
            {
                msg += s("TASKS_TASK_LIST_CHANGED") + " ";
                flags &= ~0x1;
            }
            if ((flags & 0x2) != 0)
            {
                msg += s("TASKS_TASK_STARTED") + " ";
                flags &= ~0x2;
            }
            if ((flags & 0x4) != 0)
            {
                msg += s("TASKS_TASK_START_FAILED") + " ";
                flags &= ~0x4;
            }
            if ((flags & 0x8) != 0)
            {
                msg += s("TASKS_OPERATION_COMPLETED") + " ";
                flags &= ~0x8;
            }
            if ((flags & 0x10) != 0)
            {
                msg += s("TASKS_OPERATION_COMPLETION_FAILED") + " ";
                flags &= ~0x10;
            }
            if ((flags & 0x20) != 0)
            {
                msg += s("TASKS_TASK_PHASE_CHANGED") + " ";
                flags &= ~0x20;
            }
            // 0x40 here is the same bit that TaskManagerListener in EtaCalculator tests under
            // events 2 before refreshing the ETAs.
            if ((flags & 0x40) != 0)
            {
                msg += s("TASKS_OPERATION_TICKET_CHANGED") + " ";
                flags &= ~0x40;
            }
            if ((flags & 0x80) != 0)
            {
                msg += s("TASKS_TASK_METADATA_UPDATE_SUCCEEDED") + " ";
                flags &= ~0x80;
            }
            if ((flags & 0x100) != 0)
            {
                msg += s("TASKS_TASK_METADATA_UPDATE_FAILED") + " ";
                flags &= ~0x100;
            }
        }
        else if (3 == events)
        {
            // Agents name only five bits, 0x1 to 0x10; a higher bit such as 0x20 stays set and is
            // reported by the unnamed-bits step.
            msg += "[" + s("LISTENER_AGENTS") + "] ";
            if ((flags & 0x1) != 0)
            {
                msg += s("AGENTS_AGENT_LIST_CHANGED") + " ";
                flags &= ~0x1;
            }
            if ((flags & 0x2) != 0)
            {
                msg += s("AGENTS_AGENT_CREATED") + " ";
                flags &= ~0x2;
            }
            if ((flags & 0x4) != 0)
            {
                msg += s("AGENTS_AGENT_CREATION_FAILED") + " ";
                flags &= ~0x4;
            }
            if ((flags & 0x8) != 0)
            {
                msg += s("AGENTS_AGENT_UPDATED") + " ";
                flags &= ~0x8;
            }
            if ((flags & 0x10) != 0)
            {
                msg += s("AGENTS_AGENT_UPDATE_FAILED") + " ";
                flags &= ~0x10;
            }
        }
        else if (4 == events)
        {
            msg += "[" + s("LISTENER_SESSIONS") + "] ";
            if ((flags & 0x1) != 0)
            {
                msg += s("SESSIONS_SESSION_LIST_CHANGED") + " ";
                flags &= ~0x1;
            }
            if ((flags & 0x2) != 0)
            {
                msg += s("SESSIONS_SESSION_STARTED") + " ";
                flags &= ~0x2;
            }
            if ((flags & 0x4) != 0)
            {
                msg += s("SESSIONS_SESSION_START_FAILED") + " ";
                flags &= ~0x4;
            }
            if ((flags & 0x8) != 0)
            {
                msg += s("SESSIONS_SESSION_COMPLETED") + " ";
                flags &= ~0x8;
            }
            if ((flags & 0x10) != 0)
            {
                msg += s("SESSIONS_SESSION_COMPLETION_FAILED") + " ";
                flags &= ~0x10;
            }
            // 0x20 here matches the bit SessionManagerListener in EtaCalculator tests under events
            // 4 before resetting the active task index.
            if ((flags & 0x20) != 0)
            {
                msg += s("SESSIONS_SESSION_ACTIVE_TASK_CHANGED") + " ";
                flags &= ~0x20;
            }
            if ((flags & 0x40) != 0)
            {
                msg += s("SESSIONS_SESSION_ACTIVE_TASK_PHASE_CHANGED") + " ";
                flags &= ~0x40;
            }
        }
        else if (8 == events)
        {
            msg += "[" + s("LISTENER_PICKUPS") + "] ";
            if ((flags & 0x1) != 0)
            {
                msg += s("PICKUPS_PICKUP_LIST_CHANGED") + " ";
                flags &= ~0x1;
            }
            if ((flags & 0x2) != 0)
            {
                msg += s("PICKUPS_PICKUP_ACCEPTED") + " ";
                flags &= ~0x2;
            }
            if ((flags & 0x4) != 0)
            {
                msg += s("PICKUPS_PICKUP_COMPLETED") + " ";
                flags &= ~0x4;
            }
            if ((flags & 0x8) != 0)
            {
                msg += s("PICKUPS_PICKUP_FAILED_TO_COMPLETE") + " ";
                flags &= ~0x8;
            }
            if ((flags & 0x10) != 0)
            {
                msg += s("PICKUPS_PICKUP_PHASE_UPDATED") + " ";
                flags &= ~0x10;
            }
            if ((flags & 0x20) != 0)
            {
                msg += s("PICKUPS_PICKUP_PHASE_UPDATE_FAILED") + " ";
                flags &= ~0x20;
            }
            if ((flags & 0x40) != 0)
            {
                msg += s("PICKUPS_PICKUP_ASSIGNED") + " ";
                flags &= ~0x40;
            }
            if ((flags & 0x80) != 0)
            {
                msg += s("PICKUPS_PICKUP_ASSIGN_FAILED") + " ";
                flags &= ~0x80;
            }
            if ((flags & 0x100) != 0)
            {
                msg += s("PICKUPS_PICKUP_TICKET_AVAILABLE") + " ";
                flags &= ~0x100;
            }
        }
        // Example: events 3 with details 0x21 names AGENTS_AGENT_LIST_CHANGED and clears 0x1,
        // leaving 0x20 here to be written through Helpers.toString after the EVENTS_ prefix.
        if (flags != 0)
        {
            // Only the number text passes through s; the EVENTS_ prefix is added as it is.
            msg += "EVENTS_" + s(Helpers.toString(flags)) + " ";
        }
        // Extras are rendered with their own toString, each wrapped in braces, extra1 before
        // extra2; a null extra adds nothing.
        if (extra1 != null)
        {
            msg += "{" + s(extra1.toString()) + "} ";
        }
        if (extra2 != null)
        {
            msg += "{" + s(extra2.toString()) + "} ";
        }

        return msg;
    }

    /**
     * Every category label, flag name, leftover number and extra passes through this one method
     * before being appended.
     */
    public static String s(final String msg)
    {
        // Returns the string unchanged.
        return msg;
    }
}
