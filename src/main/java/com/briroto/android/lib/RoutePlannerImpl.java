/*
 * Plans a route through an ordered list of stops. Every change to the stops clears the stitched
 * route and requests directions for each adjacent pair not yet in m_directions, with RouteListener
 * registered on each new request. When a directions update arrives, or when nothing had to be
 * requested, maybeFinishRoute fires a route event unless some entry is still in state 1. getRoute
 * joins the tracks of every leg in state 2 and caches the result until the next change. Listener
 * and context calls are forwarded to a CommonSink, with this planner as the event source.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GRoutePlanner;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;
import java.util.Vector;

class RoutePlannerImpl
    implements GRoutePlanner
{
    public RoutePlannerImpl(GBriroto briroto)
    {
        m_briroto = briroto;
        // The sink does the listener and context bookkeeping for all the GObject methods below.
        m_sink = new CommonSink(Helpers.staticString("RoutePlanner"));
        m_stops = new GVector<>();
        m_directions = new GVector<>();
        m_routeListener = new RouteListener(Helpers.wrapThis(this));
        m_route = new GVector<>();
    }

    private void maybeFinishRoute()
    {
        // The route is cleared first, so the next getRoute rebuilds it from the current
        // directions.
        m_route.removeAllElements();

        int count = m_directions.size();
        for (int i = 0; i < count; ++i)
        {
            int status = m_directions.elementAt(i).getState();
            // A single entry still in state 1 holds back the event; a later RouteListener callback
            // that finds none fires it.
            if (status == 1)
            {
                return;
            }
        }

        // Event type 32 with subtype 1 carries the planner itself as target.
        eventsOccurred(m_briroto, 32, 1, Helpers.wrapThis(this));
    }

    //---------------------------------------------------------------------------------------------
    // GRoutePlanner Interface
    //---------------------------------------------------------------------------------------------
                                                                                                    // GObject
    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public void associateContext(long key,
                                 Object context)
    {
        m_sink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        m_sink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_sink.deriveContext(sink);
    }

    @Override
    public Object getContext(long key)
    {
        return m_sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_sink.hasContext(key);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }
                                                                                                    // GEventSink
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int subtype, Object target)
    {
        // wrapThis(this) makes the planner, not the sink, the source that listeners see.
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, subtype, target);
    }
                                                                                                    // GRoutePlanner
    @Override
    public void addStop(GPlace stop)
    {
        m_stops.addElement(stop);

        // Every mutation ends with this call, so requests go out immediately after each change.
        queryMissingDirections();
    }

    @Override
    public void addStops(GArray<GPlace> stops)
    {
        int count = stops.length();
        for (int i = 0; i < count; ++i)
        {
            m_stops.addElement(stops.at(i));
        }

        // A batch issues one round of queries after all stops are in place, rather than one round
        // per stop.
        queryMissingDirections();
    }

    @Override
    public void moveStop(int startIdx,
                         int endIdx)
    {
        // endIdx refers to the list after removal. For example, moving index 0 to 2 in [A, B, C]
        // first gives [B, C], then inserts at 2, giving [B, C, A].
        GPlace stop = m_stops.elementAt(startIdx);
        m_stops.removeElementAt(startIdx);
        m_stops.insertElementAt(stop, endIdx);

        queryMissingDirections();
    }

    @Override
    public void removeStop(GPlace stop)
    {
        // Directions already fetched for the removed stop's legs stay in m_directions and are
        // reused if the same pair comes back.
        m_stops.removeElement(stop);

        queryMissingDirections();
    }

    @Override
    public GArray<GLocation> getRoute()
    {
        // An empty route is rebuilt on every call, which also happens when there are fewer than
        // two stops or no leg has finished.
        if (m_route.size() > 0)
        {
            // Complete route has already been constructed!
            return m_route;
        }

        int count = m_stops.size();
        for (int i = 0; i < count - 1; ++i)
        {
            // first is reset for each leg, so only the head point of each later leg is dropped.
            boolean first = true;
            GPlace origin = m_stops.elementAt(i);
            GPlace dest = m_stops.elementAt(i + 1);
            GDirections dirs = findDirections(new LatLng(origin.getLatitude(), origin.getLongitude()),
                                              new LatLng(dest.getLatitude(), dest.getLongitude()));
            // Legs with no directions, or not in state 2, are skipped, so the route can have gaps
            // until every leg has finished.
            if ((null != dirs) && (dirs.getState() == 2))
            {
                GArray<GLocation> locs = dirs.getTrack().getLocations();
                // Example: leg A to B with points a1, a2, a3 and leg B to C with a3, b2, b3 give
                // the route a1, a2, a3, b2, b3.
                for (GLocation loc : locs)
                {
                    // When constructing the full route, the head location of every subsequent route is
                    // identical to the final location of the previous route.  Make sure to skip the
                    // duplicated point to avoid messing up the calculated log distances.  The only
                    // exception is the first route, which should include all locations.
                    if (first && (i > 0))
                    {
                        first = false;
                        continue;
                    }

                    m_route.addElement(loc);
                }
            }
        }

        return m_route;
    }

    @Override
    public GArray<GPlace> getStops()
    {
        return m_stops;
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    //---------------------------------------------------------------------------------------------

    private void queryMissingDirections()
    {
        // Wipe the previous route construction if applicable.
        m_route.removeAllElements();

        // Need at least 2 stops!
        int count = m_stops.size();
        // With fewer than two stops there is no leg, and maybeFinishRoute may fire the event at
        // once.
        if (count < 2)
        {
            maybeFinishRoute();
            return;
        }

        // Kick off queries for missing routes.
        boolean missing = false;
        for (int i = 0; i < count - 1; ++i)
        {
            GPlace origin = m_stops.elementAt(i);
            GPlace dest = m_stops.elementAt(i + 1);
            LatLng originPt = new LatLng(origin.getLatitude(), origin.getLongitude());
            LatLng destPt = new LatLng(dest.getLatitude(), dest.getLongitude());
            GDirections dirs = findDirections(originPt, destPt);
            // Only pairs with no entry are requested; pairs that already have an entry are not
            // requested again, whatever its state.
            if (null == dirs)
            {
                GEventSink sink = m_briroto.getDirectionsManager().queryDirections(originPt,
                                                                                   destPt,
                                                                                   1,
                                                                                   null);
                // The shared listener is attached here, so every update on this request leads to a
                // maybeFinishRoute check.
                sink.addListener(m_routeListener);
                ((Vector) m_directions).addElement(sink);

                missing = true;
            }
        }

        // When every pair already had an entry, no callback may follow, so completion is checked
        // here directly.
        if (!missing)
        {
            maybeFinishRoute();
        }
    }
    
    /**
     * A linear search that matches origin and destination by equals; the pair B to A is a separate
     * entry from A to B.
     */
    private GDirections findDirections(GLatLng origin,
                                       GLatLng dest)
    {
        int count = m_directions.size();
        for (int i = 0; i < count; ++i)
        {
            GDirections current = m_directions.elementAt(i);
            if (current.getOrigin().equals(origin) && current.getDestination().equals(dest))
            {
                return current;
            }
        }

        return null;
    }

    //---------------------------------------------------------------------------------------------
    // Inner Classes
    //---------------------------------------------------------------------------------------------

    private static class RouteListener
        implements GEventListener
    {
        public RouteListener(RoutePlannerImpl planner)
        {
            m_planner = planner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int subtype, Object target)
        {
            // Only type 19 events with bit 1 set in subtype trigger a completion check; other
            // types and bits are ignored.
            if ((19 == type) && ((subtype & 1) != 0))
            {
                m_planner.maybeFinishRoute();
            }
        }

        private RoutePlannerImpl m_planner;
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private CommonSink m_sink;
    private GBriroto m_briroto;
    private GVector<GPlace> m_stops;
    private GVector<GDirections> m_directions;
    private RouteListener m_routeListener;
    private GVector<GLocation> m_route;
}
