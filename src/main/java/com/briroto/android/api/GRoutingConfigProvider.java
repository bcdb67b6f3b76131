package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Gives the routing settings of each ticket.
 */
public interface GRoutingConfigProvider extends GCommon
{
    /**
     * Tells whether the provider has settings for the ticket.
     */
    boolean hasRoutingConfig(GTicket ticket);

    boolean isRoutingEnabledForTicket(GTicket ticket);

    /**
     * Returns the routing provider settings for the ticket, or null.
     */
    GPrimitive getDirectionsProviderForTicket(GTicket ticket);

    /**
     * Returns the ETA refresh interval for the ticket, in milliseconds.
     */
    long getEtaIntervalForTicket(GTicket ticket);
}
