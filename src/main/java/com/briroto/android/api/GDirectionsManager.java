package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;

/**
 * Computes the routes and ETAs of the tickets.
 */
public interface GDirectionsManager extends GCommon
{
    /**
     * Queries the route between two points.
     *
     * @param provider routing provider settings, or null for the default.
     */
    GDirections queryDirections(GLatLng origin, GLatLng destination, int travelMode, GPrimitive provider);

    /**
     * Returns the default travel mode.
     */
    int getTravelMode();

    void setTravelMode(int travelMode);

    /**
     * Sets the travel mode of one ticket.
     */
    void setTravelModeForTicket(GTicket ticket, int travelMode);

    /**
     * Tells whether the device is detected as not moving.
     */
    boolean isDeviceStationary();

    GRoutingConfigProvider getRoutingConfigProvider();

    void setRoutingConfigProvider(GRoutingConfigProvider provider);
}
