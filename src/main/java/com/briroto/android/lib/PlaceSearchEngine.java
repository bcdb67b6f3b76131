package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * Searches places for callers: each search queues a place search job, whose outcome reaches this
 * engine's listeners as a place search event (type 16): completed (1) with the results, failed
 * (2) with the request.
 */
public class PlaceSearchEngine extends CommonSink implements GPlaceSearchEnginePrivate
{
    public PlaceSearchEngine()
    {
        super(Helpers.staticString("PlaceSearchEngine"));
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    public void stop()
    {
        removeAllListeners();
        _briroto = null;
    }

    /**
     * Searches the places matching the term near the location; null while the SDK is stopped.
     */
    public GPlaceSearchRequest search(String searchTerm, GLatLng location, Object context)
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return null;
        }
        GPlaceSearchRequest request = new PlaceSearchRequestImpl(searchTerm, location, context);
        briroto.getJobQueue().addJob(new PlaceSearchJob(briroto, this, request, Helpers.urlEncode(Platform.getLanguage())));
        return request;
    }

    //-----GPlaceSearchEnginePrivate----------------------------------------------------------------

    @Override
    public void completed(PlaceSearchResultsImpl results)
    {
        eventsOccurred(_briroto, 16, 1, results);
    }

    @Override
    public void failed(GPlaceSearchRequest request)
    {
        eventsOccurred(_briroto, 16, 2, request);
    }

    private GBrirotoPrivate _briroto;
}
