package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Tracks a region around each registered place and notifies the listener once a region's timers fire.
 */
class PlaceRegionManager implements PlaceProvider {
    /**
     * Defaults: a 25 radius, 25 per step and a 120000 ms base timer. setConfig() can override each
     * one.
     */
    public PlaceRegionManager() {
        minimumRadius = 25;
        stepRadius = 25;
        minimumRadiusTimer = 120000; // 2 minutes
    }

    @Override
    public void setPlaceListener(PlaceUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void addPlace(GPlace place) {

        // Ignore a missing place
        if (place == null) {
            return;
        }

        registerPlace(place);
    }

    /**
     * Reposts only while a task exists. cancelRefresh() nulls it, so a run after cancelling stops
     * the loop.
     */
    public void resumeRefresh() {

        // Leave if already cancelled
        if (refreshTask != null) {

            // Hook up to timer to refresh again
            handler.postDelayed(refreshTask, REFRESH_DELAY_MS);
        }
    }

    @Override
    public void setConfig(GPrimitive config) {
        // config must not be null. Keys that are missing keep their current values.
        if (config.hasKey(CoreFactory.createString("profile"))) {
            GPrimitive profile = config.get(CoreFactory.createString("profile"));
            if (profile.hasKey(CoreFactory.createString("minimum_radius"))) {
                minimumRadius = profile.getLong(CoreFactory.createString("minimum_radius"));
            }
            if (profile.hasKey(CoreFactory.createString("step_radius"))) {
                stepRadius = profile.getLong(CoreFactory.createString("step_radius"));
            }
            if (profile.hasKey(CoreFactory.createString("minimum_radius_timer"))) {
                minimumRadiusTimer = profile.getLong(CoreFactory.createString("minimum_radius_timer"));
            }
        }
    }

    @Override
    public void start(GBriroto briroto) {
        // Fresh tables on every start, so nothing carries over from an earlier run. Must run
        // before places are added or removed.
        this.places = new GHashtable<String, GPlace>();
        this.regions = new GHashtable<String, GRegion>();
        this.briroto = briroto;
        this.handler = briroto.getHandler();
        this.locationManager = (GLocationManagerPrivate)briroto.getLocationManager();
        this.locationListener = new LocationChangeListener();
        this.locationListener.attach(this.briroto, Helpers.wrapThis(this));
    }

    private static class LocationChangeListener implements GEventListener {
        private LocationChangeListener() {
        }

        public void attach(GBriroto briroto, PlaceRegionManager manager) {
            this.briroto = briroto;
            this.manager = manager;
            this.briroto.addListener(createListener());
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object object) {
            // Only type 1 events with bit 0x100 set trigger a refresh.
            if (1 != type1) {
                return;
            }

            // A new location is available
            if (0 != (0x100 & type2)) {
                manager.refreshLocation();
            }
        }

        public void stop() {
            briroto.removeListener(createListener());
        }

        protected GEventListener createListener() {
            return Helpers.wrapThis(this);
        }

        private GBriroto briroto;
        private PlaceRegionManager manager;
    }

    @Override
    public void stop() {

        // Clear the place information and region manager
        clearPlaces();
        // clearPlaces() needs both tables, so they are nulled only after it. Removing the last
        // region also stops location and cancels the refresh.
        places = null;
        regions = null;
        locationListener.stop();
        locationListener = null;
        briroto = null;
    }

    private void removeRegion(GRegion r) {

        // Can't remove nothing
        if (r == null) {
            return;
        }

        // Remove from list of regions and stop keeping track of it
        regions.remove(r.getId());
        // A region and its place share the same id key.
        places.remove(r.getId());

        // Stop tracking location if no more regions
        if (regions.size() == 0) {
            locationManager.stopLocation(false);
            cancelRefresh();
        }
    }

    @Override
    public void removePlace(GPlace place) {

        // Remove from regions to stop tracking it
        GRegion removed = null;
        Enumeration<String> e = places.keys();
        while (e.hasMoreElements()) {
            String id = e.nextElement();
            GPlace checkPlace = places.get(id);
            // Matches on exact coordinates, first match only. With no match, removed stays null
            // and removeRegion() returns.
            if (checkPlace.getLatitude() == place.getLatitude() && checkPlace.getLongitude() == place.getLongitude()) {
                removed = regions.get(id);
                break;
            }
        }

        removeRegion(removed);
    }

    @Override
    public void clearPlaces() {

        Enumeration<String> e = regions.keys();
        while (e.hasMoreElements()) {
            String id = e.nextElement();
            GRegion r = regions.get(id);
            removeRegion(r);
        }
    }

    private static class RefreshTask implements Runnable {
        public RefreshTask(PlaceRegionManager mgr) {
            manager = mgr;
        }

        @Override
        public void run() {

            // Check the region timers
            manager.checkRegionTimers(Concurrent.getTime());

            // Hook up to check again later
            manager.resumeRefresh();
        }

        private PlaceRegionManager manager;
    }

    private void scheduleRefresh() {
        // At most one refresh task is posted. Later registrations reuse it.
        if (refreshTask == null) {
            refreshTask = new RefreshTask(Helpers.wrapThis(this));
            handler.postDelayed(refreshTask, REFRESH_DELAY_MS);
        }
    }

    private void cancelRefresh() {
        if (refreshTask != null) {
            handler.cancel(refreshTask);
            refreshTask = null;
        }
    }

    private void registerPlace(GPlace place) {

        // Build the region id from the coordinates
        StringBuilder buf = new StringBuilder(32);
        // Coordinates are appended with no separator, e.g. 47.6 and -122.3 give
        // "region:47.6-122.3". Equal coordinates give the same id, so re-registering replaces the
        // entry.
        buf.append("region:");
        buf.append(place.getLatitude());
        buf.append(place.getLongitude());
        String id = buf.toString();

        // Create a GRegion from the GPlace that we're going to track
        LocationRegion region = new LocationRegion(place.getLatitude(), place.getLongitude(), 25.0, 3.0, id);

        // Reset the distance
        region.speed = 0.0F;

        // Remember the place (for later notification)
        places.put(id, place);

        // Track the region
        regions.put(id, region);

        // We're now tracking something, kick the GLocationManager to get moving
        if (regions.size() == 1) {
            locationManager.startLocation();
        }

        // If location is available, update distances right away
        if (lastLocation != null) {
            updateDistances(lastLocation);
        }

        // Start the periodic check
        scheduleRefresh();
    }

    public void notifyPlace(GPlace place) {
        // Forward to the listener
        if (listener != null) {
            listener.setLocation(place);
        }
    }

    public void refreshLocation() {
        lastLocation = locationManager.getLocation();
        if (lastLocation != null) {
            updateDistances(lastLocation);
        }
    }

    public void notifyRegion(GRegion region) {

        if (region == null) {
            return;
        }

        GPlace place = places.get(region.getId());
        // The region's place is already gone, so there is nothing to report.
        if (place == null) {
            return;
        }

        // Forward to the listener
        notifyPlace(place);
    }

    public void updateDistances(GLocation location) {
        // Need the time
        long time = Concurrent.getTime();

        // Update the distance to every region, reduced by the location's accuracy
        Enumeration<String> e = regions.keys();
        while (e.hasMoreElements()) {
            String id = e.nextElement();
            LocationRegion region = (LocationRegion) regions.get(id);
            // Accuracy is subtracted, so the distance can go negative and then reaches no step.
            region.speed = location.distanceTo(region);
            if (location.hasHAccuracy()) {
                region.speed -= location.getHAccuracy();
            }
            if (region.speed > region.bearing) {
                region.bearing = region.speed;
            }
        }

        checkRegionTimers(time);
    }

    /**
     * Step cad has radius min + cad*step and timer base - cad*base/7. With the defaults, step 0 is
     * 25 for 120000 ms, step 1 is 50 for about 102857 ms, and step 7 is 200 for 0 ms.
     */
    public void checkRegionTimers(long time) {

        GVector pending = null;

        // Check all regions and collect the ones whose timers fired
        Enumeration<String> e = regions.keys();
        while (e.hasMoreElements()) {
            String id = e.nextElement();
            // Grab the region
            LocationRegion region = (LocationRegion) regions.get(id);

            // Skip regions that already fired
            if (!region.isDirty) {
                // Loop through all the bins
                for (int cad = 0; cad < 8; ++cad) {
                    // Each step has a larger radius and a shorter timer
                    long rampTimer = (long) (minimumRadiusTimer - (cad * (minimumRadiusTimer / 7.0F)));
                    float rampRadius = minimumRadius + (cad * stepRadius);
                    if (region.speed >= rampRadius) {
                        // Remember when the distance first reached this step
                        if (0 == region.flags[cad]) {
                            region.flags[cad] = time;
                        }

                        // Mark the region once the step's timer has elapsed
                        if ((time - region.flags[cad]) >= rampTimer) {
                            region.isDirty = true;
                            // isDirty is not cleared here, so a fired region is reported on every
                            // later check while it stays registered.
                            break;
                        }
                    } else {
                        region.flags[cad] = 0;
                    }
                }
            }

            // If we're dirty, add to pending updates...
            if (region.isDirty) {
                if (pending == null) {
                    pending = new GVector();
                }
                // Add to pending events
                pending.addElement(region);
            }
        }

        //	Send any notifications
        if (pending != null) {
            int count = pending.size();
            for (int cad = 0; cad < count; ++cad) {
                notifyRegion((GRegion) pending.elementAt(cad));
            }
        }
    }

    public final static long REFRESH_DELAY_MS = 5000;
    private GHashtable<String, GPlace> places;
    private GHashtable<String, GRegion> regions;
    private long minimumRadius;
    private long stepRadius;
    private long minimumRadiusTimer;
    private Runnable refreshTask;
    private GBriroto briroto;
    private GHandler handler;
    private GLocationManagerPrivate locationManager;
    private LocationChangeListener locationListener;
    private PlaceUpdateListener listener;
    private GLocation lastLocation;
}
