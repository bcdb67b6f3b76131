/*
 * Pairs a place search request with its results, storing both exactly as given, with no copying
 * and no setters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.api.GPlaceSearchResults;
import com.briroto.android.core.GArray;

class PlaceSearchResultsImpl implements GPlaceSearchResults
{
    public PlaceSearchResultsImpl(GArray<GPlaceSearchResult> results, GPlaceSearchRequest request)
    {
        //  Initialize.
        _results = results;
        _request = request;
    }

    @Override
    public GPlaceSearchRequest getRequest()
    {
        return _request;
    }

    @Override
    public GArray<GPlaceSearchResult> getResults()
    {
        // Returns the same array passed to the constructor, so any change made to that array shows
        // here.
        return _results;
    }

    private GArray<GPlaceSearchResult>  _results;
    private GPlaceSearchRequest         _request;
}
