package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * A search for places by name near a location.
 */
public interface GPlaceSearchRequest extends GCommon
{
    String getSearchTerm();

    /**
     * Returns the location to search near, or null.
     */
    GLatLng getLocation();

    /**
     * Returns the application object passed with the request.
     */
    Object getContext();
}
