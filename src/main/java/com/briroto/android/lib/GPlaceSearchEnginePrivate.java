package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.core.GCommon;

/**
 * Told by a place search job how its search went.
 */
public interface GPlaceSearchEnginePrivate extends GCommon
{
    void completed(PlaceSearchResultsImpl results);

    void failed(GPlaceSearchRequest request);
}
