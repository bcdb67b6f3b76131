package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;

/**
 * A predefined route of a group, loaded from a file on the server.
 */
public interface GDefinedRoute extends GCommon
{
    String getName();

    /**
     * Returns the location of the route file.
     */
    String getPath();

    /**
     * Returns the loading state of the route.
     */
    int getState();

    /**
     * Loads the route, from the cache or from the server.
     */
    void load();

    /**
     * Drops the cached copy of the route.
     */
    void invalidateCache();

    GArray<GLocation> getRoute();

    GArray<GPlace> getPlaces();
}
