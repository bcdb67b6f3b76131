package com.briroto.enroute.android.api;

import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GVector;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Computes the ETA to each stop of a list, one leg after the other.
 */
public interface GEtaPlanner extends GSource
{
    /**
     * Starts computing.
     * @param origin where the trip starts
     * @param stops the stops, in order
     * @param waypointDelay the time spent at each stop, in milliseconds
     */
    void query(GLatLng origin, GVector<Object> stops, long waypointDelay);

    /**
     * Stops the computation in progress.
     */
    void abort();

    /**
     * Stops the planner for good.
     */
    void stop();
}
