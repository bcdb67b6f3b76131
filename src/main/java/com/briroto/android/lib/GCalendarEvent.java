package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * An event of the device calendar, and the ticket it turns into.
 */
public interface GCalendarEvent extends GCommon
{
    String getTitle();
    String getDescription();
    String getLocation();
    long getStartTime();
    boolean isAllDay();
    GInvite getOrganizer();
    GArray<GInvite> getAttendees();

    GTicket toTicket();
}
