/*
 * Read-only pairing of a ticket with the data rows of an event. Both come from the constructor and
 * are returned as given, and the vector of rows is handed out through its GArray type.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataEvent;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

class DataEventImpl implements GDataEvent
{
    /*----------------*/
    /* Private Memory */
    /*----------------*/
    private GTicket ticket;
    private GVector<GDataRow> properties;

    /*---------------*/
    /* Construction */
    /*---------------*/
    public DataEventImpl(GTicket ticket, GVector<GDataRow> properties)
    {
        this.ticket = ticket;
        this.properties = properties;
    }

    @Override
    public GArray<GDataRow> getProperties()
    {
        return properties;
    }

    @Override
    public GTicket getTicket()
    {
        return ticket;
    }
}
