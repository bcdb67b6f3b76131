package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * A trigger that fires when a ticket arrives at its destination.
 */
public interface GArrivalTrigger extends GTrigger
{
    /**
     * Returns the arrival detection settings.
     */
    GPrimitive getConfig();

    /**
     * Returns the ticket watched for arrival.
     */
    GTicket getMonitoredTicket();
}
