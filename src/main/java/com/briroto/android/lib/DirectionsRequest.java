/*
 * Holds one directions query and its outcome, and hands every listener and context call to a
 * CommonSink, so the query can be watched like other event sources. A fetch job calls
 * fetchingStarted first, which keeps the SDK instance that events are raised with. Then the first
 * of set, failed or noRouteFound fixes the state and raises the event, and finish ignores any
 * later outcome. If no fetch was ever started, m_briroto is still null when the event is raised.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * One directions query from origin to destination. State 0 new, 1 fetching, 2 found, 3 failed,
 * 4 no route. Finishing raises directions event 1 (found), 2 (failed) or 4 (no route) to the
 * listeners, with this object.
 */
class DirectionsRequest implements GDirectionsPrivate
{
    public DirectionsRequest(long requestTime, GLatLng origin, GLatLng destination, int travelMode)
    {
        m_requestTime = requestTime;
        m_origin = origin;
        m_destination = destination;
        m_travelMode = travelMode;
        // A sink for this request alone, so its listeners and context values are not shared with
        // other queries.
        m_sink = new CommonSink(Helpers.staticString("Directions"));
    }

    //---------------------------------------------------------------------------------------------
    // GDirectionsPrivate
    //---------------------------------------------------------------------------------------------

    @Override
    public void fetchingStarted(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        // State 1 is still open: finish accepts an outcome in state 0 or 1.
        m_state = 1;
    }

    /**
     * A route was found: travelTime in ms from requestTime.
     */
    @Override
    public void set(long requestTime, long travelTime, GTrack route)
    {
        // The ETA base time comes from the caller and is kept apart from m_requestTime; getEtaTs
        // reports it.
        m_etaTs = requestTime;
        m_eta = travelTime;
        m_track = route;
        // The fields are written before finish, so listeners that read getEta or getTrack during
        // the event see the new route. They are written even when finish then returns early.
        finish(2, 1);
    }

    @Override
    public void failed()
    {
        finish(3, 2);
    }

    @Override
    public void noRouteFound()
    {
        finish(4, 4);
    }

    @Override
    public long getRequestTime()
    {
        return m_requestTime;
    }

    @Override
    public long getEtaTs()
    {
        return m_etaTs;
    }

    //---------------------------------------------------------------------------------------------
    // GDirections
    //---------------------------------------------------------------------------------------------

    @Override
    public GLatLng getOrigin()
    {
        return m_origin;
    }

    @Override
    public GLatLng getDestination()
    {
        return m_destination;
    }

    @Override
    public int getTravelMode()
    {
        return m_travelMode;
    }

    @Override
    public int getState()
    {
        return m_state;
    }

    /**
     * Travel time in ms.
     */
    @Override
    public long getEta()
    {
        return m_eta;
    }

    @Override
    public GTrack getTrack()
    {
        return m_track;
    }

    //---------------------------------------------------------------------------------------------
    // GEventSink
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // The wrapped request is passed as the event source, so listeners see this object rather
        // than the inner sink.
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        m_sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return m_sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        m_sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    //---------------------------------------------------------------------------------------------

    /**
     * Only the first outcome counts.
     */
    private void finish(int state, int code)
    {
        // States 2, 3 and 4 are final. For example, failed() after set() finds m_state 2 and
        // returns, so listeners only ever get code 1.
        if (m_state > 1)
        {
            return;
        }
        m_state = state;
        // The event goes through this object's own eventsOccurred, and the request also travels as
        // the extra argument, so a listener can read the result from either.
        eventsOccurred(m_briroto, 19, code, Helpers.wrapThis(this));
    }

    private GBrirotoPrivate m_briroto;
    private CommonSink m_sink;
    private GLatLng m_origin;
    private GLatLng m_destination;
    private int m_travelMode;
    /**
     * 0 means new: no fetch has started and no outcome is known.
     */
    private int m_state = 0;
    private long m_requestTime;
    /**
     * Both stay 0 until set gives a route. They are still 0 after failed or noRouteFound.
     */
    private long m_etaTs = 0;
    private long m_eta = 0;
    private GTrack m_track;
}
