package com.briroto.android.lib;

import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GTicket;

/**
 * Library-side view of an ETA trigger: the ticket whose ETA it watches, kept by id.
 */
public interface GEtaTriggerPrivate extends GEtaTrigger
{
    String getEtaTicketId();

    void setEtaTicket(GTicket ticket);
}
