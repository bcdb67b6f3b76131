package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;

/**
 * A series of locations: a travelled track or a route.
 */
public interface GTrack extends GCommon
{
    /**
     * Returns the locations, oldest first.
     */
    GList<GLocation> getLocations();

    /**
     * Returns the locations added since the track was last sent.
     */
    GList<GLocation> getNewLocations();

    /**
     * Returns the length of the track, in meters.
     */
    int getDistance();
}
