package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GTrack;

/**
 * Library-side view of a directions query: the fetch result as the directions job reports it.
 */
public interface GDirectionsPrivate extends GDirections
{
    void fetchingStarted(GBrirotoPrivate briroto);
    long getRequestTime();
    long getEtaTs();

    void set(long requestTime, long travelTime, GTrack route);
    void noRouteFound();
    void failed();
}
