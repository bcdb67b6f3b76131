package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;

/**
 * Plans a route through a list of stops.
 */
public interface GRoutePlanner extends GEventSink
{
    void addStop(GPlace stop);

    void addStops(GArray<GPlace> stops);

    void removeStop(GPlace stop);

    /**
     * Moves the stop at one index to another.
     */
    void moveStop(int fromIndex, int toIndex);

    GArray<GPlace> getStops();

    /**
     * Returns the route through all stops, or null while it is not complete.
     */
    GArray<GLocation> getRoute();
}
