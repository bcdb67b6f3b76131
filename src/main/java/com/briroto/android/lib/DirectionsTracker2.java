package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GRoutingConfigProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Tracks the ETA to one destination for all tickets added to it. At most one directions query runs
 * at a time, and a timer repeats queries while the tracker is started, not paused and holds
 * tickets.
 */
class DirectionsTracker2 implements DirectionsTracker {
    public DirectionsTracker2(GTicket ticket) {
        m_destination = ticket.getDestination();
        m_tickets = new GHashtable<GTicketPrivate, Long>();
        m_querying = false;
        m_eta = 0L;
        m_paused = false;
        m_travelModeOverridden = false;

        if (ticket.getTravelMode() != null) {
            m_travelMode = ticket.getTravelMode().getMode();
        } else {
            // -1 means the travel mode is unknown. start() replaces it with the directions
            // manager's mode.
            m_travelMode = -1;
        }
    }

    @Override
    public void addTicket(GTicketPrivate ticket) {
        // make ticket tracked
        m_tickets.put(ticket, 0L);

        // initiate tracking
        requestDirections(true);
    }

    @Override
    public void refresh() {
        // if the travelmode was not overridden
        if (false == m_travelModeOverridden) {
            // get the latest travelmode
            m_travelMode = m_briroto.getDirectionsManager().getTravelMode();
        }

        // schedule an update now
        requestDirections(true);
    }

    @Override
    public GLatLng getDestination() {
        // return the destination point
        return m_destination;
    }

    @Override
    public boolean isRunning() {
        // just check for existance of tickets
        return (m_tickets.size() > 0) ? true : false;
    }

    @Override
    public void removeTicket(GTicketPrivate ticket) {
        // untrack this ticket
        m_tickets.remove(ticket);

        // stop timer if nothing else tracking
        if (0 == m_tickets.size()) {
            cancelTimer();
        }
    }

    @Override
    public void setPaused(boolean paused) {
        // no change
        if (paused == m_paused) {
            return;
        }

        // update
        m_paused = paused;

        if (paused) {
            // stop timer when paused
            cancelTimer();
        }
    }

    @Override
    public void start(GBrirotoPrivate briroto) {
        // already started
        if (m_briroto != null) {
            return;
        }

        // remember briroto
        m_briroto = briroto;

        // Only fills in a mode the ticket lacked at construction. A mode taken from the ticket is
        // kept.
        if (-1 == m_travelMode) {
            m_travelMode = m_briroto.getDirectionsManager().getTravelMode();
        }
    }

    @Override
    public void stop() {
        // already stopped
        if (null == m_briroto) {
            return;
        }

        // stop timer and listeners
        cancelTimer();
        removeLocationListener();

        // reset state
        m_briroto = null;
    }

    @Override
    public void updateTravelMode(GTravelMode mode) {
        if (null == mode) {
            return;
        }

        // adjust travel mode
        m_travelModeOverridden = true;
        m_travelMode = mode.getMode();

        // apply this travel mode to ALL tickets
        Enumeration<GTicketPrivate> enumeration = m_tickets.keys();
        while (enumeration.hasMoreElements()) {
            // get ticket
            GTicketPrivate ticket = enumeration.nextElement();

            // if the new travel mode is different
            if (false == mode.isEqual(ticket.getTravelMode())) {
                // apply new travel mode
                ticket.updateTravelMode(mode);
            }
        }
    }

    /**
     * force=true skips the distance filter. The timer passes false, so a new query is only made
     * once the device has moved at least the routing distance filter since the last query.
     * Otherwise the cached ETA is re-applied, which reschedules the timer.
     */
    private void requestDirections(boolean force) {
        int travelMode;
        GLocation location;
        GEventSink directionsJob;
        GTicket firstTicket;
        GLatLng destination;
        GDirectionsManager directionsManager;
        GPrimitive directionsProvider;
        GRoutingConfigProvider configProvider;

        // not started
        if (null == m_briroto) {
            return;
        }

        // already querying or paused
        if (m_querying || m_paused) {
            // m_querying is cleared only in applyEta and onDirectionsNotFound. Until one of them
            // runs, every request is dropped here.
            return;
        }

        // grab direction manager
        directionsManager = m_briroto.getDirectionsManager();

        // get first ticket (if present and tracked)
        firstTicket = isRunning() ? (GTicket)m_tickets.keys().nextElement() : null;

        // routing enabled by default and uses default engine
        directionsProvider = null;

        // get provider
        configProvider = directionsManager.getRoutingConfigProvider();
        if ((null != configProvider) && (null != firstTicket) && configProvider.hasRoutingConfig(firstTicket)) {
            // if disabled, then do nothing
            if (false == configProvider.isRoutingEnabledForTicket(firstTicket)) {
                // Returns before any timer is scheduled. When reached from the timer, m_timer is
                // already null, so periodic updates stop until refresh() or addTicket().
                return;
            }

            // get directions provider when available (null means use default)
            directionsProvider = configProvider.getDirectionsProviderForTicket(firstTicket);
        }

        // make sure any previous timers and scheduled jobs are cleared
        cancelTimer();

        // get the last known location
        location = m_briroto.getLocationManager().getLocation();
        if (null == location) {
            // No timer is scheduled here. The next query comes from onLocationAcquired, which
            // forces it.
            addLocationListener();
            return;
        }

        // if not forced
        if (!force) {
            // if we have a location update for comparison
            if (null != m_lastLocation) {
                // if we have not traveled far enough yet
                if (location.distanceTo(m_lastLocation) < m_briroto.getRoutingRateCalculator().getRoutingDistanceFilterForTicket(firstTicket)) {
                    // Re-stamps the previous ETA with the current time. If no query has succeeded
                    // yet, m_eta is 0, so applyEta only reschedules the timer.
                    applyEta(m_briroto.getTime(), m_eta, null);
                    return;
                }
            }
        }

        // grab travel mode
        travelMode = m_travelMode;
 
        // grab destination
        destination = m_destination;

        // indicate querying
        m_querying = true;

        // remember location for future comparisons
        m_lastLocation = location;

        // query the directions
        directionsJob = directionsManager.queryDirections(location, destination, travelMode, directionsProvider);
        // With no job, applyEta(0, 0) clears m_querying and schedules a retry after the routing
        // rate.
        if (null != directionsJob) {
            // add listener to notified when the query completes
            directionsJob.addListener(new DirectionListener(Helpers.wrapThis(this)));
        } else {
            // no query possible, schedule a retry
            applyEta(0L, 0L, null);
        }
    }

    /**
     * Adopts the travel mode the directions report and retries at once, with the distance filter
     * bypassed.
     */
    private void onDirectionsNotFound(GDirections directions) {
        // remember last travel mode available
        m_travelMode = directions.getTravelMode();

        // clear querying
        m_querying = false;

        // request again now
        requestDirections(true);
    }

    /**
     * A zero etaTs or eta counts as invalid and only reschedules. Valid data updates active
     * tickets only, and forces each one onto the tracker's travel mode first.
     */
    private void applyEta(long etaTs, long eta, GTrack providerTrack) {
        // if we've been stopped
        if (null == m_briroto) {
            return;
        }

        // done
        m_querying = false;

        // if the data is not valid, schedule a new timer to try again
        if ((0 == etaTs) || (0 == eta)) {
            scheduleTimer();
            return;
        }

        // grab eta
        m_eta = eta;

        // grab number of tickets
        Enumeration<GTicketPrivate> enumeration = m_tickets.keys();

        // update each ticket that is using us
        while (enumeration.hasMoreElements()) {
            // grab ticket
            GTicketPrivate ticket = enumeration.nextElement();

            // if ticket is no longer active
            if (!ticket.isActive()) {
                continue;
            }

            // if travel modes dont match
            GTravelMode ticketTravelMode = ticket.getTravelMode();
            if ((null == ticketTravelMode) || (ticketTravelMode.getMode() != m_travelMode)) {
                // override travel mode
                ticket.updateTravelMode(new TravelModeImpl(m_travelMode, null));
            }

            // 1 only when a provider track exists and the ticket is visible; otherwise -1. The
            // value is passed to updateEta unchanged.
            int snapStatus;
            if (providerTrack != null && ticket.isVisible()) {
                snapStatus = 1;
            } else {
                snapStatus = -1;
            }
            ticket.updateEta(1, etaTs, eta, snapStatus, providerTrack);
        }

        // start next timer when done
        scheduleTimer();
    }
    
    private void onLocationAcquired() {
        // remove listener
        removeLocationListener();

        // location acquired
        requestDirections(true);
    }
    
    /**
     * With no tickets, a null ticket is passed to the calculator. Needs m_briroto set.
     */
    private long getRoutingRate() {
        GTicket ticket = isRunning() ? (GTicket) m_tickets.keys().nextElement() : null;
        return m_briroto.getRoutingRateCalculator().getRoutingRateForTicket(ticket);
    }

    /**
     * m_timer is nulled first, so the cancelTimer inside requestDirections does not try to cancel
     * the runnable that is currently running.
     */
    private void onTimerFired() {
        // clear the timer
        m_timer = null;

        // and initiate an eta update request
        requestDirections(false);
    }

    /**
     * Dereferences m_briroto. Callers reach it only while started, because applyEta returns early
     * once stopped.
     */
    private void scheduleTimer() {
        // not when paused
        if (m_paused) {
            return;
        }

        // stop current timer if any
        cancelTimer();

        // set the timer we need now
        m_timer = new DirectionsTimer(Helpers.wrapThis(this));

        // kick off data fetch after next interval
        m_briroto.getHandler().postDelayed(m_timer, getRoutingRate());
    }

    /**
     * m_timer is only non-null while started, because stop() cancels it before clearing m_briroto.
     */
    private void cancelTimer() {
        // if we have a timer
        if (null != m_timer) {
            // cancel and clear it
            m_briroto.getHandler().cancel(m_timer);
            m_timer = null;
        }
    }
    
    private void addLocationListener() {
        // already have a listener
        if (null != m_locationListener) {
            return;
        }
 
        // allocate a listener
        m_locationListener = new LocationListener2(Helpers.wrapThis(this));
        m_briroto.addListener(m_locationListener);
    }
    
    private void removeLocationListener() {
        // no listener present
        if (null == m_locationListener) {
            return;
        }

        // unhook listeners
        m_briroto.removeListener(m_locationListener);
        m_locationListener = null;
    }
    
    /**
     * Calls back only for type1 1 with bit 0x100 set in type2. It stays registered until
     * removeLocationListener runs.
     */
    private static class LocationListener2 implements GEventListener {
        public LocationListener2(DirectionsTracker2 tracker) {
            m_tracker = tracker;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object object) {
            // looking for location events
            if (1 != type1) {
                return;
            }

            // location fix acquired
            if (0 != (type2 & 0x100)) {
                Debug.log(3, "[LocationListener.eventsOccurred] Location acquired");
                m_tracker.onLocationAcquired();
            }
        }

        private DirectionsTracker2  m_tracker;
    }
    
    /**
     * Handles one completion per query, then removes itself from the directions object.
     */
    private static class DirectionListener implements GEventListener {
        public DirectionListener(DirectionsTracker2 tracker) {
            m_tracker = tracker;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object object) {
            // just sanity check
            if (19 != type1) {
                return;
            }

            // Checked before the bit 4 branch, so an event that carries both is handled as
            // changed.
            if ((type2 & 3) != 0) {
                Debug.log(3, "[DirectionListener.eventsOccurred] Directions Changed");

                // stolen object reference
                GDirectionsPrivate directions = (GDirectionsPrivate) object;

                // extract data
                m_tracker.applyEta(directions.getEtaTs(), directions.getEta(), directions.getTrack());

                // done listening
                directions.removeListener(Helpers.wrapThis(this));
            }
            else if ((type2 & 4) != 0) {
                Debug.log(3, "[DirectionListener.eventsOccurred] Directions Not Found");
                
                // stolen object reference
                GDirectionsPrivate directions = (GDirectionsPrivate) object;

                // inform directions not found
                m_tracker.onDirectionsNotFound(directions);

                // done listening
                directions.removeListener(Helpers.wrapThis(this));
            }
        }

        private DirectionsTracker2  m_tracker;
    }

    /**
     * Each scheduleTimer posts a new instance, so cancel() only targets the latest one.
     */
    private static class DirectionsTimer implements Runnable {
        public DirectionsTimer(DirectionsTracker2 tracker) {
            m_tracker = tracker;
        }

        @Override
        public void run() {
            Debug.log(3, "[DirectionsTimer.run] Fired");
            m_tracker.onTimerFired();
        }

        private DirectionsTracker2  m_tracker;
    }

    private Runnable                        m_timer;
    private GEventListener                  m_locationListener;
    private GBrirotoPrivate                 m_briroto;
    private GLatLng                         m_destination;
    private GHashtable<GTicketPrivate,Long> m_tickets;
    private long                            m_eta;
    private int                             m_travelMode;
    private boolean                         m_querying;
    private GLocation                       m_lastLocation;
    private boolean                         m_travelModeOverridden;
    private boolean                         m_paused;
}
