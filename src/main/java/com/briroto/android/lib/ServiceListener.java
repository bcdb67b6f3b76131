package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * Told by an arrival component when a ticket has arrived. Listeners implement either method; an
 * arrival reported through ticketArrived reaches onArrival unless ticketArrived is overridden.
 */
interface ServiceListener
{
    default void ticketArrived(GTicket ticket)
    {
        onArrival(ticket);
    }

    default void onArrival(GTicket ticket)
    {
    }
}
