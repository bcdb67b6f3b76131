package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The places found by a place search.
 */
public interface GPlaceSearchResults extends GCommon
{
    GPlaceSearchRequest getRequest();

    GArray<GPlaceSearchResult> getResults();
}
