/*
 * Manages ETA routing and travel modes for the tickets in history. start loads the saved travel
 * mode from a file store and turns ETA on when Briroto's ETA mode is 2. While ETA is on, ticket
 * events feed refreshNavigation, which attaches each routable ticket to a DirectionsTracker,
 * shared with other tickets whose destinations lie within 150 of each other, and detaches tickets
 * that stop qualifying. When activity recognition is enabled and supported, recognized activities
 * become travel modes that are saved and pushed to every active ticket. One Briroto listener
 * serves both features.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GRoutingConfigProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GActivityListener;
import com.briroto.android.hal.GActivityProvider;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class DirectionsManager implements GDirectionsManagerPrivate, GEventListener, com.briroto.android.hal.GActivityListener
{
    private GBrirotoPrivate             briroto;
    private GHistoryManager             historyManager;
    private GActivityProvider           activityProvider;
    private GPrimitive                  travelPrefs;
    /**
     * Maps each routed ticket to its tracker, and several tickets may map to the same tracker. It
     * is null before ETA starts and after it stops, so readers must check it or run only while ETA
     * is enabled.
     */
    private GHashtable<GTicketPrivate, DirectionsTracker> ticketRouters;

    private boolean                     etaEnabled = false;
    /**
     * 0 routes regardless of activity; any other value also needs Briroto to be active or someone
     * watching the ticket. Mode 1 further clears route and ETA on detach and reacts to ticket bit
     * 0x4000.
     */
    private int                         etaQueryMode = 0;
    /**
     * Global travel mode, saved under travel_mode; unregistering activity updates resets it to 0
     * in memory only.
     */
    private int                         travelMode = 0;
    private boolean                     activityRecognitionEnabled = false;
    private boolean                     activityUpdatesRegistered = false;
    private GRoutingConfigProvider      routingConfigProvider;
    /**
     * Set once eventListener is added to Briroto. ETA and activity recognition both check it, so
     * the listener is added at most once and is removed only in stop.
     */
    private boolean                     etaListening = false;
    private boolean                     paused = false;
    /**
     * Last recognized activity code other than 5; 4 is what isDeviceStationary treats as
     * stationary, and 0 follows unregistering.
     */
    private int                         deviceActivity = 0;

    /**
     * Opened in start under the directions_mgr name and stopped in stop.
     */
    private FileStorageUnit prefsStore    = new FileStorageUnit();

    ////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ////////////////////////////////////////////////////////////////////////

    private boolean isNear(GLatLng location1, GLatLng location2)
    {
        // Get distance between the two locations
        double currentLatitude = location1.getLatitude();
        double currentLongitude = location1.getLongitude();
        double interestLatitude = location2.getLatitude();
        double interestLongitude = location2.getLongitude();
        // The distance is truncated to int before the comparison, so 149.9 counts as near and
        // 150.0 does not.
        double distance = Location.distance(currentLatitude, currentLongitude, interestLatitude, interestLongitude);
        int distanceWithError = (int)distance;
        if (distanceWithError < 150) {
            return (true);
        }
        return (false);
    }

    /**
     * Used only for the debug log; 0 and any code outside 1 to 5 log as unknown.
     */
    private static String activityName(int activity)
    {
        String name;
        switch (activity) {
        case 1:
            name = Helpers.staticString("in_vehicle");
            break;
        case 2:
            name = Helpers.staticString("on_bicycle");
            break;
        case 3:
            name = Helpers.staticString("on_foot");
            break;
        case 4:
            name = Helpers.staticString("still");
            break;
        case 5:
            name = Helpers.staticString("tilting");
            break;
        default:
            name = Helpers.staticString("unknown");
            break;
        }
        return name;
    }

    private boolean initActivityProvider() {
        if (activityProvider == null) {
            // The provider is created lazily. An unsupported one is dropped again below, so the
            // next call tries creating it anew.
            activityProvider = HalFactory.createActivityProvider(briroto.getContextHolder().getContext());
        }
        boolean supported = activityProvider.isSupported();
        if (!supported) {
            activityProvider = null;
        }
        return supported;
    }

    /**
     * Activity updates are wanted only while recognition is enabled, a provider exists, and
     * Briroto is started and sharing.
     */
    private boolean isRecognitionActive() {
        if (!activityRecognitionEnabled) {
            return false;
        }
        if (activityProvider == null) {
            return false;
        }
        if (briroto == null) {
            return false;
        }
        if (!briroto.isStarted()) {
            return false;
        }
        if (!briroto.isSharing()) {
            return false;
        }
        return true;
    }

    private void updateActivityUpdates() {
        // Called on enable changes, on ticket bit 0x20 and on connectivity bits, so register and
        // unregister are guarded by activityUpdatesRegistered and repeat calls do nothing.
        if (isRecognitionActive()) {
            registerActivityUpdates();
        } else {
            unregisterActivityUpdates();
        }
    }

    private void registerActivityUpdates() {
        if (activityUpdatesRegistered) {
            return;
        }
        if (activityProvider == null) {
            return;
        }
        // The interval argument is 30000L, and the same listener form is later passed to
        // removeUpdates.
        activityProvider.registerUpdates(activityListener(), 30000L);
        activityUpdatesRegistered = true;
    }

    private void unregisterActivityUpdates() {
        if (!activityUpdatesRegistered) {
            return;
        }
        if (activityProvider == null) {
            return;
        }
        activityProvider.removeUpdates(activityListener());
        // Dropping updates also forgets the activity and falls back to travel mode 0; the saved
        // travel_mode and the modes already on tickets are not touched here.
        deviceActivity = 0;
        travelMode = 0;
        activityUpdatesRegistered = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ///////////////////////////////////////////////////////////////////////////

    private void detachTicket(GTicketPrivate ticket, DirectionsTracker handler)
    {
        handler.removeTicket(ticket);
        ticketRouters.remove(ticket);
        // stop is called only when isRunning reports false after this ticket is removed, so a
        // tracker still running for other tickets keeps going.
        if (!handler.isRunning()) {
            handler.stop();
        }
    }

    private DirectionsTracker findHandler(GTicketPrivate ticket)
    {
        return (ticketRouters.get(ticket));
    }

    private void updateTravelModes() {
        // One TravelModeImpl is built and handed to every active ticket, overwriting any
        // per-ticket mode set through setTravelModeForTicket.
        TravelModeImpl mode = new TravelModeImpl(travelMode, null);
        GArray<GTicket> tickets =  historyManager.getTickets();
        int ii = 0;
        int count = tickets.length();
        for (ii = 0; ii < count; ++ii) {
            GTicketPrivate ticket = (GTicketPrivate) tickets.at(ii);
            // Inactive tickets are skipped, so every active ticket counts.
            if (!ticket.isActive())
                continue;
            ticket.updateTravelMode(mode);
        }
    }

    private boolean shouldRoute(GTicketPrivate ticket)
    {
        // Unless the query mode is 0, make sure that either the device is
        // active or at least one watcher is looking at the ticket
        if ((0 != etaQueryMode) && (!briroto.isActive()) && (!ticket.isSomeoneWatching()))
            return (false);

        // Make sure that the ticket is active and visible
        if ((!ticket.isActive()) || (!ticket.isVisible()))
            return (false);

        // Make sure that a destination is available for routing
        if (ticket.getDestination() == null)
            return (false);

        // A ticket that is not tied to a Briroto instance cannot be routed.
        if (ticket.getBriroto() == null)
            return (false);

        // Passed the tests, we can route!
        return (true);
    }

    /**
     * Linear scan that returns the first tracker whose destination is near this ticket's
     * destination. Trackers shared by several tickets are checked once per ticket.
     */
    private DirectionsTracker findSharedHandler(GTicketPrivate ticket)
    {
        Enumeration<GTicketPrivate> keys = ticketRouters.keys();
        while (keys.hasMoreElements()) {
            GTicketPrivate oldTicket = keys.nextElement();
            // check if we already have tracker for ticket with same coordinates
            DirectionsTracker handler = ticketRouters.get(oldTicket);
            if (isNear(ticket.getDestination(), handler.getDestination())) {
                return (handler);
            }
        }
        return null;
    }

    private void attachTicket(GTicketPrivate ticket)
    {
        // check if we already have tracker for ticket with same coordinates
        DirectionsTracker handler = findSharedHandler(ticket);
        // A new DirectionsTracker2 is created and started only when no nearby tracker exists.
        // Either way the ticket is then added to the tracker and mapped to it.
        if (handler == null) {
            // create new route handler and start it
            handler = new DirectionsTracker2(ticket);
            handler.start(briroto);
        }
        handler.addTicket(ticket);
        ticketRouters.put(ticket, handler);
    }

    private void refreshTicketFromObject(Object object)
    {
        GTicketPrivate ticket = (GTicketPrivate)object;
        refreshNavigation(ticket);
    }

    private void refreshAllTickets()
    {
        GArray<GTicket> tickets =  historyManager.getTickets();
        int ii = 0;
        int count = tickets.length();
        for (ii = 0; ii < count; ++ii) {
            GTicketPrivate ticket = (GTicketPrivate) tickets.at(ii);
            // inactive ones are skipped
            if (!ticket.isActive())
                continue;
            refreshNavigation(ticket);
        }
    }

    private void refreshEtaHandlers()
    {
        if (paused || (etaEnabled != true) || (ticketRouters == null))
        {
            return;
        }

        // The loop walks tickets, not trackers, so a tracker shared by three tickets is refreshed
        // three times.
        Enumeration<GTicketPrivate> keys = ticketRouters.keys();
        while (keys.hasMoreElements()) {
            GTicketPrivate ticket = keys.nextElement();
            DirectionsTracker handler = ticketRouters.get(ticket);
            handler.refresh();
        }
    }

    private void startEtaHandlers()
    {
        // Initialize the ticket router array
        if (ticketRouters == null) {
            ticketRouters = new GHashtable<GTicketPrivate, DirectionsTracker>();
        }

        // Make sure we're listening to events on the main briroto
        if (etaListening != true) {
            briroto.addListener(eventListener());
            etaListening = true;
        }

        refreshAllTickets();
    }

    /**
     * Requires the map to exist, meaning ETA was started. A ticket's ETA is zeroed only while
     * Briroto is still started. A shared tracker is stopped once for each of its tickets.
     */
    private void stopEtaHandlers()
    {
        Enumeration<GTicketPrivate> keys = ticketRouters.keys();
        while (keys.hasMoreElements())
        {
            GTicketPrivate ticket = keys.nextElement();

            // Once Briroto has stopped, tickets keep their last ETA; the trackers are still
            // detached and stopped either way.
            if (briroto.isStarted()) {
                ticket.updateEta(0, 0, 0, 0, null);
            }
            DirectionsTracker handler = ticketRouters.get(ticket);
            handler.removeTicket(ticket);
            handler.stop();
        }

        ticketRouters.clear();
        ticketRouters = null;
    }

    ////////////////////////////////////////////////////////////////////////
    // GEventListener
    ////////////////////////////////////////////////////////////////////////

    public void onTicketEvent(GBriroto target, int type1, int type2, Object object)
    {
        if (1 == type1)
        {
            // Bit 0x20 re-checks activity registration and calls simulateAddedEvents with this
            // same listener.
            if ((type2 & 0x20) != 0)
            {
                updateActivityUpdates();
                historyManager.simulateAddedEvents(eventListener());
            }
            else if ((type2 & 0x8000) != 0)
            {
                GTicket ticket = (GTicket)object;
                // Only tickets whose state has bit 0x02 or 0x10 set are routed and get this
                // listener; other added tickets are ignored.
                if ((ticket.getState() & 0x12) != 0)
                {
                    refreshTicketFromObject(object);
                    ticket.addListener(eventListener());
                }
            }
            else if ((type2 & 0x10000) != 0)
            {
                // The ticket is re-evaluated before its listener is removed, so refreshNavigation
                // can still detach it from its tracker.
                refreshTicketFromObject(object);
                GTicket ticket = (GTicket)object;
                ticket.removeListener(eventListener());
            }
        }
        else if (4 == type1)
        {
            // For type1 4 each bit is tested independently, so one event carrying several bits can
            // refresh the same ticket more than once.
            if ((type2 & 0x40) != 0)
            {
                refreshTicketFromObject(object);
            }

            if ((type2 & 8) != 0)
            {
                refreshTicketFromObject(object);
            }

            if ((type2 & 0x1000000) != 0)
            {
                refreshTicketFromObject(object);
            }

            if ((type2 & 0x4000) != 0)
            {
                if (1 == etaQueryMode)
                {
                    refreshTicketFromObject(object);
                }
            }

            if ((type2 & 2) != 0)
            {
                refreshTicketFromObject(object);

                GTicket ticket = (GTicket)object;
                ticket.removeListener(eventListener());
            }

            // Bit 1 reapplies the global travel mode to this one ticket without refreshing its
            // routing.
            if ((type2 & 1) != 0)
            {
                GTicketPrivate ticket = (GTicketPrivate)object;
                TravelModeImpl travelMode = new TravelModeImpl(this.travelMode, null);
                ticket.updateTravelMode(travelMode);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // GDirectionsManagerPrivate
    ////////////////////////////////////////////////////////////////////////

    public void setEtaEnabled(boolean enabled)
    {
        // Make sure the call is making a change in state
        if (enabled == etaEnabled)
        {
            return;
        }

        // Initialize ETA handlers if possible, otherwise note that
        // the state should be enabled when the object has been
        // initialized
        if (briroto != null)
        {
            // startEtaHandlers runs while etaEnabled still holds false, and stopEtaHandlers while
            // it still holds true; the flag changes only after them.
            if (enabled)
            {
                startEtaHandlers();
            }
            else
            {
                stopEtaHandlers();
            }
        }

        etaEnabled = enabled;
    }

    public int getEtaQueryMode()
    {
        return (etaQueryMode);
    }

    public void setEtaQueryMode(int mode)
    {
        // The mode is stored without validation. Every active ticket is then re-evaluated, because
        // shouldRoute and the detach path both depend on it.
        etaQueryMode = mode;
        refreshAllTickets();
    }

    /**
     * Returns the currently used RoutingConfigProvider.
     * @return RoutingConfigProvider used internally by GDirectionsManager
     */
    @Override
    public GRoutingConfigProvider getRoutingConfigProvider() {
        return (routingConfigProvider);
    }

    @Override
    public void setRoutingConfigProvider(GRoutingConfigProvider provider) {
        // A provider set before start or after stop is dropped, and stop leaves a stored provider
        // in place.
        if (briroto == null) {
            return;
        }

        routingConfigProvider = provider;
    }

    public GDirections queryDirections(GLatLng origin, GLatLng destination, int travelMode, GPrimitive provider)
    {
        if ((briroto == null) || (origin == null) || (destination == null))
        {
            return (null);
        }

        // Create the GDirections object
        GDirectionsPrivate directions = new DirectionsRequest(briroto.getTime(), origin, destination, travelMode);

        // If a non-null provider pointer was not passed in, use the default one
        if (provider == null)
        {
            provider = briroto.getConfig().getDirectionsProvider();
        }

        GPrimitive jobParams = CoreFactory.createPrimitive(2);
        // Source 4 needs an access token: without one the query is abandoned before
        // fetchingStarted, and with one base_url and access_token go into the job parameters.
        // Other sources get the parameters with nothing added.
        if ((int)provider.getLong(Helpers.staticString("src")) == 4)
        {
            String token = briroto.getAccessToken();
            if (Helpers.isEmpty(token))
            {
                return (null);
            }

            jobParams.put(CoreFactory.createString("base_url"), briroto.getBaseUrl());
            jobParams.put(CoreFactory.createString("access_token"), token);
        }

        directions.fetchingStarted(briroto);

        // Start the query and return the object
        DirectionsJob4.enqueue(briroto.getJobQueue(), provider, jobParams, directions);

        return (directions);
    }

    public int getDeviceActivity() {
        return deviceActivity;
    }

    public boolean isDeviceStationary() {
        return (activityRecognitionEnabled && 4 == deviceActivity);
    }

    public boolean isActivityRecognitionEnabled() {
        return activityRecognitionEnabled;
    }

    public int getTravelMode() {
        return travelMode;
    }

    public void setTravelMode(int mode) {
        // Only modes 0, 1, 2, 3 and 5 are accepted; 4 and any other value are ignored.
        if ((mode != 0) &&
            (mode != 1) &&
            (mode != 2) &&
            (mode != 3) &&
            (mode != 5)) {
            return;
        }
        if (mode == travelMode) {
            return;
        }
        // A non-null briroto means start has loaded travelPrefs, so the put below has a map to
        // write to.
        if (briroto == null) {
            return;
        }
        // Same steps as applyTravelMode: store, save, push to all active tickets, then re-query
        // the trackers.
        travelMode = mode;
        travelPrefs.put(Helpers.staticString("travel_mode"), travelMode);
        save();
        updateTravelModes();
        refreshEtaHandlers();
    }

    /**
     * Sets the mode of one ticket without touching the global mode or the saved prefs. A later
     * global change from setTravelMode or from recognized activity overwrites it on every active
     * ticket.
     */
    public void setTravelModeForTicket(GTicket ticket, int mode) {
        if (briroto == null) {
            return;
        }
        if (ticket == null) {
            return;
        }
        GTravelMode currentMode = ticket.getTravelMode();
        if ((currentMode != null) && (currentMode.getMode() == mode)) {
            return;
        }
        TravelModeImpl travelMode = new TravelModeImpl(mode, null);
        GTicketPrivate p = (GTicketPrivate)ticket;
        p.updateTravelMode(travelMode);
        if (ticketRouters == null) {
            return;
        }
        DirectionsTracker tracker = ticketRouters.get(ticket);
        // A tracked ticket's tracker gets the same mode and is re-queried right away unless paused
        // or ETA is off.
        if (tracker != null) {
            tracker.updateTravelMode(travelMode);
            if (!paused && etaEnabled) {
                tracker.refresh();
            }
        }
    }

    public void setActive(boolean active)
    {
        // In query mode 1, routing depends on briroto.isActive, so every change re-checks all
        // active tickets.
        if (1 == etaQueryMode)
        {
            refreshAllTickets();
        }

        // Becoming active re-queries every tracker; becoming inactive does not stop them here.
        if (active)
        {
            refreshEtaHandlers();
        }
    }

    public void setPaused(boolean paused)
    {
        if (paused == this.paused)
        {
            return;
        }

        // Pause and resume are sent once per mapped ticket, so a shared tracker gets the call
        // several times. Resuming also refreshes all trackers, while pausing refreshes none.
        this.paused = paused;
        if (!this.paused)
        {
            if (etaEnabled)
            {
                // While ETA is enabled the map is expected to exist, since stopEtaHandlers is what
                // clears it.
                Enumeration<GTicketPrivate> keys = ticketRouters.keys();
                while (keys.hasMoreElements())
                {
                    GTicketPrivate ticket = keys.nextElement();
                    DirectionsTracker handler = ticketRouters.get(ticket);
                    handler.setPaused(false);
                }
            }
            refreshEtaHandlers();
        }
        else
        {
            if (etaEnabled)
            {
                Enumeration<GTicketPrivate> keys = ticketRouters.keys();
                while (keys.hasMoreElements())
                {
                    GTicketPrivate ticket = keys.nextElement();
                    DirectionsTracker handler = ticketRouters.get(ticket);
                    handler.setPaused(true);
                }
            }
        }
    }

    public boolean isPaused()
    {
        return this.paused;
    }

    public void refreshNavigation(GTicketPrivate ticket)
    {
        if (etaEnabled != true) {
            return;
        }

        // Example outcomes: a routable ticket whose tracker destination is 80 away is refreshed;
        // at 200 away it is detached and re-attached, possibly joining another tracker; with no
        // tracker it is attached; a ticket that fails shouldRoute is detached.
        if (shouldRoute(ticket)) {
            // Find existing handler for ticket
            DirectionsTracker handler = findHandler(ticket);
            // If found existing handler, check to see if its destination is
            // near the ticket's destination
            if (handler != null) {
                boolean near = isNear(ticket.getDestination(), handler.getDestination());
                // If destination isn't near, detach ticket and re-attach it
                if (near != true) {
                    // Detaching first removes the old mapping, so the attach that follows searches
                    // only the other trackers.
                    detachTicket(ticket, handler);
                    attachTicket(ticket);
                } else {
                    // Still the same destination: query again, since a phase change may have
                    // turned routing on for the ticket.
                    handler.refresh();
                }
            } else {
                attachTicket(ticket);
            }
        } else {
            DirectionsTracker handler = findHandler(ticket);
            if (handler != null) {
                detachTicket(ticket, handler);
                // Only in query mode 1 does a detached active ticket lose its route and get ETA 0,
                // 0; in other modes it keeps its last values.
                if (1 == etaQueryMode) {
                    if (ticket.isActive()) {
                        ticket.setRoute(null);
                        ticket.setEta(0, 0);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // GActivityListener
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void activityRecognized(int activity, int confidence) {
        Debug.log(3, "[DirectionsManager.activityRecognized] Activity: " + activityName(activity));
        // Activity 5 is logged but otherwise ignored: neither deviceActivity nor the travel mode
        // change.
        if (activity == 5) {
            return;
        }
        updateDeviceActivity(activity);
        // Example: activity 1 gives travel mode 1 and activity 3 gives 3, while 4 or 0 keep the
        // current mode, so becoming still does not undo the mode chosen earlier.
        int travelMode = travelModeFor(activity);
        applyTravelMode(travelMode);
    }

    ////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////

    private void updateDeviceActivity(int activity) {
        if (activity == deviceActivity) {
            return;
        }
        GBrirotoPrivate gp =  briroto;
        if (gp == null) {
            return;
        }
        deviceActivity = activity;
        // Every activity change makes the location manager update its profile, and a change to any
        // activity other than 4 also resets the server post timer.
        gp.getLocationManagerPrivate().updateProfile(false);
        if (4 != activity) {
            briroto.getServerPost().resetPostTimer();
        }
    }

    private int travelModeFor(int activity) {
        switch (activity) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 5:
            case 4:
            case 0:
            default:
                return travelMode;
        }
    }

    /**
     * Follows the same persistence path as setTravelMode without its whitelist, since
     * travelModeFor yields only 1, 2, 3 or the current mode.
     */
    private void applyTravelMode(int travelMode) {
        if (travelMode == this.travelMode) {
            return;
        }
        if (briroto == null) {
            return;
        }
        this.travelMode = travelMode;
        travelPrefs.put(Helpers.staticString("travel_mode"), this.travelMode);
        save();
        updateTravelModes();
        refreshEtaHandlers();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Factory Getter Helpers
    ///////////////////////////////////////////////////////////////////////////

    private GEventListener eventListener() {
        // Both listener getters wrap this same object, so Briroto, tickets and the activity
        // provider all call back into this instance.
        return Helpers.wrapThis(this);
    }
    private GActivityListener activityListener() {
        return Helpers.wrapThis(this);
    }

    ////////////////////////////////////////////////////////////////////////
    // Start / Stop
    ////////////////////////////////////////////////////////////////////////

    public void start(GBrirotoPrivate briroto)
    {
        // Store a reference to the Briroto object and set the default state
        this.briroto = briroto;
        historyManager = this.briroto.getHistoryManager();
        // Forcing the flag to false makes the setEtaEnabled(true) below a real state change, so it
        // starts the handlers.
        etaEnabled = false;
        prefsStore.open(this.briroto.getContextHolder(), this.briroto.getPrefix(), null, Helpers.staticString("directions_mgr"));
        // load never returns null: it falls back to a new Primitive(2), so travelPrefs is set from
        // here until stop.
        travelPrefs = load();
        if (travelPrefs.hasKey(Helpers.staticString("travel_mode"))) {
            long travelMode = travelPrefs.getLong(Helpers.staticString("travel_mode"));
            // The value is stored as a long and narrowed to int.
            this.travelMode = (int)travelMode;
        }
        // ETA mode 2 turns ETA on at start; other modes leave it off until setEtaEnabled is
        // called.
        if (2 == this.briroto.getEtaMode())
        {
            setEtaEnabled(true);
        }
    }

    private void save() {
        prefsStore.save(travelPrefs);
    }
    private GPrimitive load() {
        GPrimitive prefs = prefsStore.load();
        if (prefs == null) {
            prefs = new Primitive(2);
        }
        return prefs;
    }

    public void stop()
    {
        // Order matters. Updates are removed while the provider is still set, and ETA is stopped
        // while briroto is still non-null, before the references are cleared.
        unregisterActivityUpdates();
        activityProvider = null;

        // Disable ETA if it is currently enabled
        setEtaEnabled(false);

        // Remove our event listener from Briroto
        if (etaListening)
        {
            briroto.removeListener(eventListener());
            etaListening = false;
        }

        travelPrefs = null;
        prefsStore.stop();

        // Release reference to any objects
        historyManager = null;
        // With briroto null, the setters that check it return early until start runs again.
        briroto = null;
    }

    public void onConnectivityEvent(GBriroto briroto, int type1, int type2, Object object) {
        if (65538 != type1) {
            return;
        }
        // When both bits are set the second call does nothing, because registration is already in
        // the wanted state.
        if ((type2 & 0x2000) != 0) {
            updateActivityUpdates();
        }
        if ((type2 & 0x4000) != 0) {
            updateActivityUpdates();
        }
    }

    @Override
    public void eventsOccurred(GBriroto target, int type1, int type2, Object object) {
        // The listener stays registered until stop, so with both features off every event is
        // ignored here.
        if (etaEnabled) {
            onTicketEvent(target, type1, type2, object);
        }
        if (activityRecognitionEnabled) {
            onConnectivityEvent(target, type1, type2, object);
        }
    }

    @Override
    public void enableActivityRecognition(boolean enable) {
        if (enable == activityRecognitionEnabled) {
            return;
        }
        if (briroto == null) {
            return;
        }
        if (enable) {
            // If the provider is unsupported, enabling fails silently and the flag stays false.
            // The Briroto listener is added only once and is shared with ETA.
            if (!initActivityProvider()) {
                return;
            }
            if (!etaListening) {
                briroto.addListener(eventListener());
                etaListening = true;
            }
        }
        // Disabling keeps the Briroto listener; updateActivityUpdates then unregisters and resets
        // the activity and travel mode to 0.
        activityRecognitionEnabled = enable;
        updateActivityUpdates();
    }
}
