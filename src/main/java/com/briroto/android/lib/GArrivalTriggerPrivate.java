package com.briroto.android.lib;

import com.briroto.android.api.GArrivalTrigger;
import com.briroto.android.api.GTicket;

/**
 * Library-side view of an arrival trigger: the ticket it monitors, kept by id.
 */
public interface GArrivalTriggerPrivate extends GArrivalTrigger
{
    String getMonitoredTicketId();

    void setMonitoredTicket(GTicket ticket);
}
