package com.briroto.android.lib;

import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;

/**
 * Plain data carriers passed between the endpoints and the managers.
 */
class InternalStructs
{
    /**
     * Tickets fetched from the server, in the order received and by id.
     */
    public static class TicketList
    {
        public TicketList()
        {
        }

        public GVector<GTicketPrivate> tickets = new GVector<GTicketPrivate>();
        public GHashtable<String, GTicketPrivate> ticketsById = new GHashtable<String, GTicketPrivate>();
        /** Newest timestamp among our own tickets. */
        public long maxTimestamp = 0;
        /** End time limit the list was fetched with. */
        public long minEndTime = 0;
    }
}
