package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Decides how often the route of a ticket is recomputed.
 */
public interface GRoutingRateCalculator extends GCommon
{
    /**
     * Returns the interval between route queries for the ticket, in milliseconds.
     */
    long getRoutingRateForTicket(GTicket ticket);

    /**
     * Returns the distance to move before the route of the ticket is recomputed, in meters.
     */
    float getRoutingDistanceFilterForTicket(GTicket ticket);
}
