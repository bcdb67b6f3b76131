/*
 * Computes cumulative arrival times along a route. query() splits origin-plus-stops into legs,
 * requests directions for each leg from the directions manager, and listens on every pending
 * request. As each leg's result arrives, its duration is stored under the leg's destination, and
 * the whole ETA list is recomputed and broadcast as event type 7, code 1 through a CommonSource. A
 * new query or abort() drops pending listeners and stored durations. stop() tears everything down,
 * after which query and abort return at once.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GDirectionsManagerPrivate;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GEtaPlanner;

/* package */ class EtaPlanner implements GEtaPlanner, GEventListener
{
    // Constructor

    public EtaPlanner(GEnRouteManager enRouteManager)
    {
        _enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
        _commonSource = new CommonSource(H.str("EtaPlanner"), _enRouteManager.getHandler());
        _briroto = _enRouteManager.getBriroto();

        // Leg durations keyed by destination point; two stops at the same point share one entry.
        _lengths = new GHashtable<GLatLng, Long>();
        // Directions requests still awaiting a result, each with this planner registered as
        // listener.
        _directionRequests = new GVector<GDirections>();
    }

    /** {@inheritDoc} */
    @Override
    public void stop()
    {
        // abort() must run before the fields are nulled, because it returns early once they are
        // null.
        abort();

        _commonSource = null;

        if (null != _stops) {
            _stops.removeAllElements();
            _stops = null;
        }

        _lengths = null;
        _directionRequests = null;
    }

    /** {@inheritDoc} */
    @Override
    public void query(GLatLng origin, GVector<Object> stops, long waypointDelay)
    {
        // A query after stop() has nothing to report to.
        if (null == _directionRequests || null == _lengths) {
            return;
        }

        // The earlier query's requests are detached and its durations cleared, so its late results
        // are not mixed into the new route.
        abort();

        // Store information for later reference
        _origin = origin;
        _stops = new GVector<GLatLng>();

        // The stops are cast to lat/lng points and copied into a new vector, so this query does
        // not follow later changes to the caller's vector.
        for (GLatLng stop : (GVector<GLatLng>) (GVector) stops) {
            _stops.addElement(stop);
        }

        _stopoverTime = waypointDelay;

        // Query each leg, starting from the origin
        GLatLng previous = _origin;
        GLatLng current;
        // With origin O and stops A, B the legs are O to A and A to B; a null origin or stop skips
        // every leg that touches it.
        for (int i = 0, length = _stops.length(); i < length; ++i) {
            current = _stops.at(i);
            queryEta(previous, current);
            previous = current;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void abort()
    {
        // Nothing is pending once stop() has run.
        if (null == _directionRequests || null == _lengths) {
            return;
        }

        abortCallbacks();
        _lengths.clear();
    }

    // Internal functionality

    private void queryEta(GLatLng source, GLatLng destination)
    {
        if (null == source || null == destination) {
            return;
        }

        GDirectionsManagerPrivate directionsManager = (GDirectionsManagerPrivate) _briroto.getDirectionsManager();
        GDirections directions = directionsManager.queryDirections(source, destination, 0, null);
        // A null result from the directions manager leaves that leg without a duration, so its
        // stop reports -1.
        if (null != directions) {
            directions.addListener(Helpers.wrapThis(this));
            _directionRequests.addElement(directions);
        }
    }

    private void directionsFetched(GLatLng destination, long eta, GTrack track)
    {
        // A negative ETA is clamped to zero before it is stored.
        if (eta < 0) {
            eta = 0;
        }

        _lengths.put(destination, eta);

        // Recalculate the ETAs with the new segment
        calculateEtas();
    }

    private void calculateEtas()
    {
        GVector<Long> etas = new GVector<Long>();
        long previous = 0;

        GLatLng stop;
        Long length;
        // Each stop adds the stopover time and then its leg to a running total; with stopover 60
        // and legs of 300 and 200 the list is 360, 620.
        for (int i = 0, size = _stops.length(); i < size; ++i) {
            stop = _stops.at(i);
            length = _lengths.get(stop);
            // -1 marks a stop whose leg result has not arrived yet, and the running total is not
            // advanced for it.
            if (null == length) {
                // Length isn't available yet
                etas.addElement(-1L);

                continue;
            }

            // Add stopover time to the current value
            previous += _stopoverTime;

            // Add the next segment time
            previous += length;

            etas.addElement(previous);
        }

        etasUpdated(etas);
    }

    private void abortCallbacks()
    {
        GVector<GDirections> callLog = _directionRequests;

        for (int i = 0, size = callLog.length(); i < size; ++i) {
            GDirections directions = _directionRequests.at(i);
            // With the listener detached, results of aborted requests are not delivered here.
            directions.removeListener(Helpers.wrapThis(this));
        }

        _directionRequests.removeAllElements();
    }

    private void etasUpdated(GVector<Long> etas)
    {
        eventsOccurred(Helpers.wrapThis(this), 7, 1, etas, null);
    }

    // Overrides

    /** {@inheritDoc} */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object arg)
    {
        if (19 == type) {
            // Directions events with code bit 1 or 2 end the request: it is detached and removed
            // from the pending list before its ETA is recorded.
            if (0 != (code & 3)) {
                GDirections directions = (GDirections) arg;
                directions.removeListener(Helpers.wrapThis(this));
                _directionRequests.removeElement(directions);
                directionsFetched(directions.getDestination(), directions.getEta(), directions.getTrack());
            }
        }
    }

    // Listener

    /** {@inheritDoc} */
    @Override
    public boolean addListener(GListener listener)
    {
        return (_commonSource != null) ? _commonSource.addListener(listener) : false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeListener(GListener listener)
    {
        return (_commonSource != null) ? _commonSource.removeListener(listener) : false;
    }

    /** {@inheritDoc} */
    @Override
    public GArray<GListener> getListeners()
    {
        return (_commonSource != null) ? _commonSource.getListeners() : null;
    }

    /** {@inheritDoc} */
    @Override
    public void eventsOccurred(GSource source, int event, int extra, Object data, Object data2)
    {
        if (_commonSource == null) {
            return;
        }

        _commonSource.eventsOccurred(source, event, extra, data, data2);
    }

    // Members

    private GEnRouteManagerPrivate _enRouteManager;
    private GSource _commonSource;
    private GBriroto _briroto;
    private GVector<GDirections> _directionRequests;
    private GHashtable<GLatLng, Long> _lengths;
    private GLatLng _origin;
    private GVector<GLatLng> _stops;
    private long _stopoverTime;
}
