package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;

/**
 * Builds a track location by location.
 */
public interface GTrackBuilder extends GCommon
{
    void addLocation(GLocation location);

    /**
     * Sets where the track comes from.
     */
    void setSource(int source);

    /**
     * Sets the length of the track, in meters.
     */
    void setDistance(int distance);

    /**
     * Computes the length of the track from its locations.
     */
    void calculateDistance();

    GTrack getTrack();
}
