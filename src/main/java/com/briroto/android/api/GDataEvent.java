package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Data properties that changed on a ticket.
 */
public interface GDataEvent extends GCommon
{
    GTicket getTicket();

    GArray<GDataRow> getProperties();
}
