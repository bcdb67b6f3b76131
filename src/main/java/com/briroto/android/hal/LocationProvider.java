/*
 * Delivers location fixes to a single GLocationListener from the platform LocationManager. It
 * registers up to three listener objects, for GPS, network and passive sources, as chosen by the
 * source bits of a profile. Every fix goes through handleLocation, which forwards it only if
 * isBetterLocation ranks it above the last forwarded fix. GPS and network callbacks update
 * per-source state values, and updateState merges these into one overall state reported through
 * stateChanged. An accepted GPS fix shuts the network source down, and a 10-second timer started
 * when GPS becomes unavailable brings it back. Without permission, start hands off to a 15-second
 * timer that retries start.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.LocationProfile;

import java.util.List;

/**
 * Default core of LocationProvider implementation, built on the platform LocationManager.
 * Shares some code with LocationProviderFuse.
 */
class LocationProvider
    implements GLocationProvider
{
    /**
     * The handler binds to the calling thread's looper, so both timers run on that thread.
     * applyProfile(null) selects the default sources, network and GPS. Because mLocationManager is
     * still null, its restartProviders call registers nothing until start.
     */
    public LocationProvider(Context context) {
        mContext = context;
        mState = 1;
        mNetworkState = 1;
        mGpsState = 1;
        mHandler = new Handler();
        mLastLocation = null;
        mGpsFixed = false;
        applyProfile(null);
    }

    /**
     * Only real changes reach the listener, so repeated equal values produce a single stateChanged
     * call.
     */
    private void setState(int state) {
        if (state != mState) {
            mState = state;
            if (null != mListener) {
                mListener.stateChanged(state);
            }
        }
    }

    /**
     * Merges the two per-source states: equal values pass through, otherwise 3 wins over
     * everything, then 1, and 4 is the remaining result. For example, network 2 and GPS 1 give 1,
     * network 2 and GPS 4 give 4, and network 3 and GPS 2 give 3.
     */
    private void updateState() {
        if (mNetworkState == mGpsState) {
            setState(mGpsState);
        } else if ((3 == mNetworkState) || (3 == mGpsState)) {
            setState(3);
        } else if ((1 == mNetworkState) || (1 == mGpsState)) {
            setState(1);
        } else {
            setState(4);
        }
    }

    /**
     * Builds the preset for profile numbers 0 to 3; the presets differ only in mode, which is 1
     * for profile 0 and 0 otherwise. Source 3 sets bits 1 and 2, so applyProfile enables network
     * and GPS but not passive, and frequency 0 with distance 0 passes a minimum time and distance
     * of 0 to the GPS request. Any other number returns null, which applyProfile treats as the
     * default.
     */
    public static GLocationProfile createProfile(int profile) {
        switch (profile) {
        case 0: {
            LocationProfile lpProfile = new LocationProfile();
            lpProfile.setProfile(profile);
            lpProfile.setMode(1);
            lpProfile.setSource(3);
            lpProfile.setPriority(100);
            lpProfile.setDistance(0.0);
            lpProfile.setFrequency(0);
            return lpProfile;
        }

        case 1: {
            LocationProfile lpProfile = new LocationProfile();
            lpProfile.setProfile(profile);
            lpProfile.setMode(0);
            lpProfile.setSource(3);
            lpProfile.setPriority(100);
            lpProfile.setDistance(0.0);
            lpProfile.setFrequency(0);
            return lpProfile;
        }

        case 2: {
            LocationProfile lpProfile = new LocationProfile();
            lpProfile.setProfile(profile);
            lpProfile.setMode(0);
            lpProfile.setSource(3);
            lpProfile.setPriority(100);
            lpProfile.setDistance(0.0);
            lpProfile.setFrequency(0);
            return lpProfile;
        }

        case 3: {
            LocationProfile lpProfile = new LocationProfile();
            lpProfile.setProfile(profile);
            lpProfile.setMode(0);
            lpProfile.setSource(3);
            lpProfile.setPriority(100);
            lpProfile.setDistance(0.0);
            lpProfile.setFrequency(0);
            return lpProfile;
        }

        default:
            return null;
        }
    }

    /**
     * Decodes the profile's source bit mask (1 network, 2 GPS, 4 passive), then re-registers the
     * sources so the new choice and the GPS frequency and distance take effect at once. For
     * example, source 5 enables network and passive but not GPS. The profile is kept so that later
     * startGps calls read its frequency and distance.
     */
    public void applyProfile(GLocationProfile profile) {
        mProfile = profile;
        if (profile != null) {
            int source = profile.getSource();
            mIsNetworkEnabled = (0 != (source & 1));
            mIsGpsEnabled = (0 != (source & 2));
            mIsPassiveEnabled = (0 != (source & 4));
        } else {
            //  By default, network and GPS sources are used, passive is not.
            mIsNetworkEnabled = true;
            mIsGpsEnabled = true;
            mIsPassiveEnabled = false;
        }
        restartProviders();
    }

    /**
     * Records a network state and recomputes the overall state. A drop from 3 back to 1 is
     * ignored, so an AVAILABLE status or provider-enabled callback arriving after a good fix does
     * not downgrade the source. Moves from 3 to 2 or 4 still go through.
     */
    protected void setNetworkState(int state) {
        if (state != mNetworkState) {
            // Ignore falling back to idle when we're already active
            if ((1 == state) && (3 == mNetworkState)) {
                return;
            }
            mNetworkState = state;
            updateState();
        }
    }

    /**
     * Asks every currently enabled platform provider for its cached fix and keeps the one
     * isBetterLocation ranks highest, comparing each candidate with the best found so far. Returns
     * null without both permissions, when no provider has a cached fix, or when an exception
     * occurs before any candidate is kept. An exception partway through the loop still returns the
     * best fix already chosen.
     */
    public GLocation getLastKnownLocation() {
        if (!hasLocationPermission(mContext)) {
            return null;
        }

        Location location = null;
        try {
            // Trying to get the best last known location.
            LocationManager locMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locMgr.getProviders(true);
            for (String provider : providers) {
                Location lastLocation = locMgr.getLastKnownLocation(provider);
                if (lastLocation != null && isBetterLocation(lastLocation, location)) {
                    location = lastLocation;
                }
            }
        } catch (Throwable t) {
        }
        return ((location != null) ? toGLocation(location) : null);
    }

    /**
     * This implementation always reports 0.
     */
    public int getLocationAccuracyAuth() {
        return 0;
    }

    public int getLocationPermission() {
        return Platform.getLocationPermission(mContext);
    }

    /**
     * From API 28 the platform's own location switch decides; on older releases services count as
     * enabled when at least one provider is enabled.
     */
    public boolean isLocationServicesEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            enabled = locationManager.isLocationEnabled();
        } else {
            enabled = (locationManager.getProviders(true).size() > 0);
        }
        return enabled;
    }

    /**
     * Started means start has obtained a LocationManager; stop and a failed start both clear it.
     */
    public boolean isStarted() {
        return (null != mLocationManager);
    }

    /**
     * Every source is stopped first, so that sources disabled by a new profile are removed and the
     * rest re-register with fresh parameters. Clearing mLastLocation lets the next fix from any
     * source pass isBetterLocation. Sources are restarted only when already started, so calling
     * this before start only resets state.
     */
    protected void restartProviders() {
        stopGps();
        stopNetwork();
        stopPassive();
        mLastLocation = null;
        if (null != mLocationManager) {
            startGps();
            startNetwork();
            startPassive();
        }
    }

    /**
     * Schedules LocationTimer 10 seconds ahead unless one is already pending, so repeated GPS
     * outage callbacks do not stack timers. If the handler rejects the post, the field is cleared
     * so a later call can try again.
     */
    protected void startLocationTimer() {
        if (null == mLocationTimer) {
            Debug.log(1, "[LocationProvider] Starting location timer");
            mLocationTimer = new LocationTimer();
            if (!(mHandler.postDelayed(mLocationTimer, 10000L))) {
                mLocationTimer = null;
            }
        }
    }

    /**
     * Registers a GPS listener only once. Frequency and distance come from the profile, or are 0
     * when no profile is set.
     */
    protected void startGps() {
        if ((null == mProviderGps) && mIsGpsEnabled) {
            long freq = 0;
            float dist = 0.0f;
            if (null != mProfile) {
                freq = mProfile.getFrequency();
                dist = (float) mProfile.getDistance();
            }
            mProviderGps = new GpsProvider();
            mProviderGps.requestUpdates(mLocationManager, freq, dist);
        }
    }

    /**
     * Network updates are suppressed while mGpsFixed is set. That flag is set after GPS delivers
     * an accepted fix, and cleared by LocationTimer or by stopping GPS. Interval and distance are
     * always 0.
     */
    protected void startNetwork() {
        if (!mGpsFixed && (null == mProviderNetwork) && mIsNetworkEnabled) {
            mProviderNetwork = new NetworkProvider();
            mProviderNetwork.requestUpdates(mLocationManager, 0, 0);
        }
    }

    /**
     * Passive registration happens only when bit 4 of the profile source is set, and also uses
     * interval and distance 0.
     */
    protected void startPassive() {
        if ((null == mProviderPassive) && mIsPassiveEnabled) {
            mProviderPassive = new PassiveProvider();
            mProviderPassive.requestUpdates(mLocationManager, 0, 0);
        }
    }

    /**
     * Cancels a pending LocationTimer; an accepted GPS fix calls this so that network updates stay
     * off.
     */
    protected void stopLocationTimer() {
        if (null != mLocationTimer) {
            Debug.log(1, "[LocationProvider] Stopping location timer");
            mHandler.removeCallbacks(mLocationTimer);
            mLocationTimer = null;
        }
    }

    protected void stopPermissionTimer() {
        if (null != mPermissionTimer) {
            Debug.log(1, "[LocationProvider] Stopping permission timer");
            mHandler.removeCallbacks(mPermissionTimer);
            mPermissionTimer = null;
        }
    }

    /**
     * Dropping the listener object means the next start creates a fresh one whose requested flag
     * is false.
     */
    protected void stopGps() {
        if (null != mProviderGps) {
            mProviderGps.stopUpdates(mLocationManager);
            mProviderGps = null;
        }
    }

    protected void stopNetwork() {
        if (null != mProviderNetwork) {
            mProviderNetwork.stopUpdates(mLocationManager);
            mProviderNetwork = null;
        }
    }

    public void setLocationListener(GLocationListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing if already started. Without both permissions it schedules the permission timer,
     * which calls start again once permission appears, and returns. The manager field is set
     * before the sources start because each start method passes it on. Any exception undoes the
     * partial start through stop.
     */
    public void start() {
        if (mLocationManager == null) {
            // Don't even try to start provider if there is no location permission at all.
            // But at the same time schedule timer to try and start provider later.
            if (!hasLocationPermission(mContext)) {
                startPermissionTimer(this);
                return;
            }

            try {
                mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                startGps();
                startNetwork();
                startPassive();
            } catch (Throwable t) {
                Debug.ex(t, false);
                stop();
            }
        }
    }

    /**
     * The permission timer is cancelled even when not started, so a pending retry cannot call
     * start after stop. mLocationManager is cleared only after the sources are stopped, because
     * their stopUpdates calls use it; clearing it makes isStarted false.
     */
    public void stop() {
        stopPermissionTimer();

        if (null != mLocationManager) {
            try {
                stopNetwork();
                stopGps();
                stopPassive();
            } catch (Throwable t) {
                Debug.ex(t, false);
            }
            mLocationManager = null;
        }
    }

    protected void stopPassive() {
        if (null != mProviderPassive) {
            mProviderPassive.stopUpdates(mLocationManager);
            mProviderPassive = null;
        }
    }

    public String toString() {
        return "com.briroto.android.hal.LocationProvider";
    }

    /**
     * Follows the same rule as setNetworkState: once the GPS state is 3, a move to 1 is ignored.
     */
    protected void setGpsState(int state) {
        if (state != mGpsState) {
            // Ignore falling back to idle when we're already active
            if ((1 == state) && (3 == mGpsState)) {
                return;
            }
            mGpsState = state;
            updateState();
        }
    }

    /**
     * Forwards the fix only when a listener is set and isBetterLocation ranks it above the last
     * forwarded fix, then stores it as the new reference. Without a listener, fixes are not stored
     * either. The return value tells the network and GPS callbacks whether to mark their source as
     * 3; a rejected fix leaves all states unchanged.
     */
    protected boolean handleLocation(String provider, Location location) {
        if (null == mListener) {
            return false;                                   // No listener
        }
        else if (!(isBetterLocation(location, mLastLocation))) {
            return false;                                       // Not better location
        }
        mLastLocation = location;
        final GLocation gLocation = toGLocation(location);
        mListener.locationChanged(gLocation);
        return true;
    }

    /**
     * Copies time, latitude and longitude directly. Speed, bearing, altitude and accuracy become
     * NaN when the platform location lacks them, and the last field is always NaN. Altitude is
     * narrowed from double to float.
     */
    public static GLocation toGLocation(Location location) {
        com.briroto.android.lib.Location output = new com.briroto.android.lib.Location(location.getTime(),
            location.getLatitude(),
            location.getLongitude(),
            location.hasSpeed()    ? location.getSpeed() : Float.NaN,
            location.hasBearing()  ? location.getBearing() : Float.NaN,
            location.hasAltitude() ? (float) location.getAltitude() : Float.NaN,
            location.hasAccuracy() ? location.getAccuracy() : Float.NaN,
            Float.NaN);
        return output;
    }

    /**
     * Both fine and coarse location permission must be granted; holding only one counts as no
     * permission.
     */
    public static boolean hasLocationPermission(final Context context) {
        return (   ApplicationHolder.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && ApplicationHolder.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    protected void startPermissionTimer(GLocationProvider provider) {
        if (null == mPermissionTimer) {
            Debug.log(1, "[LocationProvider] Starting permission timer");
            mPermissionTimer = new PermissionTimer(provider);
            if (!(mHandler.postDelayed(mPermissionTimer, 15000L))) {
                mPermissionTimer = null;
            }
        }
    }

    /**
     * Runs 15 seconds after being posted and keeps rescheduling itself until permission is
     * granted, then calls start on the stored provider.
     */
    private class PermissionTimer
        implements Runnable
    {
        private GLocationProvider provider;

        public PermissionTimer(GLocationProvider provider) {
            this.provider = provider;
        }

        public void run() {
            Debug.log(1, "[PermissionTimer] Permission timer fired");
            // The field is cleared before the check so that startPermissionTimer's null guard
            // allows the timer to reschedule itself.
            mPermissionTimer = null;

            if (!hasLocationPermission(mContext)) {
                // Still don't have permission, so restart timer and check again in a bit.
                startPermissionTimer(provider);
            } else {
                // We now have permission, so try to start provider again.
                provider.start();
            }
        }
    }

    /**
     * Fires 10 seconds after GPS reported unavailability, unless an accepted GPS fix or a GPS stop
     * cancels it first. It clears mGpsFixed so that startNetwork may register network updates
     * again as a fallback.
     */
    private class LocationTimer
        implements Runnable
    {
        public void run() {
            Debug.log(1, "[GpsIdleTimer] Location timer fired");
            mLocationTimer = null;
            mGpsFixed = false;
            startNetwork();
        }
    }

    /**
     * Its callbacks map onto setNetworkState values: an accepted fix gives 3, disabled gives 2,
     * enabled or AVAILABLE gives 1, and OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE gives 4.
     */
    private class NetworkProvider
        implements LocationListener
    {
        protected boolean requested = false;

        /**
         * The requested flag is set before the platform call so repeated calls register only once.
         * If the call throws, the flag is reset and false is returned.
         */
        protected boolean requestUpdates(LocationManager locationManager, int interval, int minDistance) {
            if (!hasLocationPermission(mContext)) {
                return false;
            }

            try {
                if (!requested) {
                    requested = true;
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                           interval, minDistance, this);
                }
            } catch (Throwable t) {
                requested = false;
                Debug.ex(t, false);
            }

            return requested;
        }

        /**
         * Only a fix accepted by handleLocation marks the network source as 3. Exceptions are
         * logged rather than thrown back into the platform callback.
         */
        public void onLocationChanged(Location location) {
            try {
                if ((null != location) && handleLocation("NETWORK", location)) {
                    setNetworkState(3);
                }
            } catch (Throwable t) {
                Debug.ex(t, false);
            }
        }

        public void onProviderDisabled(String provider) {
            Debug.log(Log.DEBUG, "[ProviderNetwork::onProviderDisabled] - " + provider);
            setNetworkState(2);
        }

        public void onProviderEnabled(String provider) {
            Debug.log(Log.DEBUG, "[ProviderNetwork::onProviderEnabled] - " + provider);
            setNetworkState(1);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (android.location.LocationProvider.OUT_OF_SERVICE == status) {
                Debug.log(Log.DEBUG, "[ProviderNetwork::onStatusChanged] - OUT_OF_SERVICE, " + provider);
                setNetworkState(4);
            } else if (android.location.LocationProvider.TEMPORARILY_UNAVAILABLE == status) {
                Debug.log(Log.DEBUG, "[ProviderNetwork::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
                setNetworkState(4);
            } else if (android.location.LocationProvider.AVAILABLE == status) {
                Debug.log(Log.DEBUG, "[ProviderNetwork::onStatusChanged] - AVAILABLE, " + provider);
                setNetworkState(1);
            } else {
                Debug.log(Log.DEBUG, "[ProviderNetwork::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }
        }

        /**
         * The network state is written directly to 1 without updateState, so stopping does not
         * change the overall state or notify the listener.
         */
        protected void stopUpdates(LocationManager locationManager) {
            if (requested) {
                try {
                    locationManager.removeUpdates(this);
                } catch (Throwable t) {
                    Debug.ex(t, false);
                }
                requested = false;
                mNetworkState = 1;
            }
        }
    }

    /**
     * Passes fixes through handleLocation but never changes any state value; its provider and
     * status callbacks only log.
     */
    private class PassiveProvider
        implements LocationListener
    {
        protected boolean requested = false;

        protected boolean requestUpdates(LocationManager locationManager, int interval, int minDistance) {
            try {
                if (!hasLocationPermission(mContext)) {
                    return false;
                }

                if (!requested) {
                    requested = true;
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                                           interval, minDistance, this);
                }
            } catch (Throwable t) {
                requested = false;
                Debug.ex(t, false);
            }

            return requested;
        }

        public void onLocationChanged(Location location) {
            try {
                if (null != location) {
                    handleLocation("PASSIVE", location);
                }
            } catch (Throwable t) {
                Debug.ex(t, false);
            }
        }

        public void onProviderDisabled(String provider) {
            Debug.log(Log.DEBUG, "[ProviderPassive::onProviderDisabled] - " + provider);
        }

        public void onProviderEnabled(String provider) {
            Debug.log(Log.DEBUG, "[ProviderPassive::onProviderEnabled] - " + provider);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (android.location.LocationProvider.OUT_OF_SERVICE == status) {
                Debug.log(Log.DEBUG, "[ProviderPassive::onStatusChanged] - OUT_OF_SERVICE, " + provider);
            } else if (android.location.LocationProvider.TEMPORARILY_UNAVAILABLE == status) {
                Debug.log(Log.DEBUG, "[ProviderPassive::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
            } else if (android.location.LocationProvider.AVAILABLE == status) {
                Debug.log(Log.DEBUG, "[ProviderPassive::onStatusChanged] - AVAILABLE, " + provider);
            } else {
                Debug.log(Log.DEBUG, "[ProviderPassive::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }
        }

        protected void stopUpdates(LocationManager locationManager) {
            if (requested) {
                try {
                    locationManager.removeUpdates(this);
                } catch (Throwable t) {
                    Debug.ex(t, false);
                }
                requested = false;
            }
        }
    }

    /**
     * Fixes from this listener switch the network source off, and any sign of GPS unavailability
     * starts LocationTimer so the network source can resume.
     */
    private class GpsProvider
        implements LocationListener
    {
        protected boolean requested = false;

        /**
         * Permission is checked only when not yet registered; the frequency is a long taken from
         * the profile.
         */
        protected boolean requestUpdates(LocationManager locationManager, long freq, float dist) {
            try {
                if (!requested) {
                    if (!hasLocationPermission(mContext)) {
                        return false;
                    }

                    requested = true;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                           freq, dist, this);
                }
            } catch (Throwable t) {
                requested = false;
                Debug.ex(t, false);
            }

            return requested;
        }

        /**
         * For an accepted fix this marks GPS as 3 and cancels the fallback timer. It also sets
         * mGpsFixed, so startNetwork refuses to register, and removes network updates. A fix
         * rejected by handleLocation changes none of this.
         */
        public void onLocationChanged(Location location) {
            try {
                if ((null != location) && handleLocation("GPS", location)) {
                    setGpsState(3);				            // Successfully got gps
                    stopLocationTimer();					// Got our fix, don't need timer
                    mGpsFixed = true;						// Need this for network updates
                    stopNetwork();						    // Stop network updates
                }
            } catch (Throwable t) {
                Debug.ex(t, false);
            }
        }

        /**
         * The fallback timer starts only while this listener is registered; the GPS state becomes
         * 2 either way.
         */
        public void onProviderDisabled(String provider) {
            Debug.log(Log.DEBUG, "[ProviderGps::onProviderDisabled] - " + provider);
            if (requested) {
                startLocationTimer();
            }
            setGpsState(2);
        }

        public void onProviderEnabled(String provider) {
            Debug.log(Log.DEBUG, "[ProviderGps::onProviderEnabled] - " + provider);
            setGpsState(1);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (android.location.LocationProvider.OUT_OF_SERVICE == status) {
                Debug.log(Log.DEBUG, "[ProviderGps::onStatusChanged] - OUT_OF_SERVICE, " + provider);
                setGpsState(4);
            } else if (android.location.LocationProvider.TEMPORARILY_UNAVAILABLE == status) {
                Debug.log(Log.DEBUG, "[ProviderGps::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
                setGpsState(4);
            } else if (android.location.LocationProvider.AVAILABLE == status) {
                Debug.log(Log.DEBUG, "[ProviderGps::onStatusChanged] - AVAILABLE, " + provider);
                setGpsState(1);
            } else {
                Debug.log(Log.DEBUG, "[ProviderGps::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
            }

            // Every status other than AVAILABLE, including unrecognised ones, starts the fallback
            // timer while registered.
            if (android.location.LocationProvider.AVAILABLE != status) {
                Debug.log(Log.DEBUG, "[ProviderGps::onStatusChanged] Not AVAILABLE");
                if (requested) {
                    startLocationTimer();
                }
            }
        }

        /**
         * Even when nothing was registered, this always cancels LocationTimer and clears
         * mGpsFixed, so a restart may bring network updates back. The GPS state is written
         * directly to 1 without updateState.
         */
        protected void stopUpdates(LocationManager locationManager) {
            if (requested) {
                try {
                    locationManager.removeUpdates(this);
                    Debug.log(Log.DEBUG, "[ProviderGps::stop] Updates removed");
                } catch (Throwable t) {
                    Debug.ex(t, false);
                }
                requested = false;
                mGpsState = 1;
            }

            stopLocationTimer();
            mGpsFixed = false;
        }
    }

    /**
     * A fix more than 120 s newer always wins, and one more than 120 s older always loses. Within
     * that window the accuracy difference is truncated to whole metres. The new fix wins if it is
     * more accurate, or newer and not less accurate, or newer, at most 200 m less accurate and
     * from the same provider. Example: 30 s newer and 150 m worse from the same provider returns
     * true, while 250 m worse returns false. Accuracies of 15.5 and 15.0 m give a delta of 0, so
     * the newer fix wins.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (null == currentBestLocation) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > MAX_TIME_DELTA;
        boolean isSignificantlyOlder = timeDelta < -MAX_TIME_DELTA;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
        }
        // If the new location is more than two minutes older, it must be worse
        else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isLessAccurateALot = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                                                    currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isLessAccurateALot && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null provider names count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Time difference (in milliseconds) beyond which one location is significantly newer or older than another.
     */
    private static final int MAX_TIME_DELTA = 120000;

    private Context mContext;                              /** Context */
    /**
     * Starts at 1, like both source states, and changes only through setState.
     */
    private int mState;										/** Overall state */
    private int mGpsState;									/** State of GPS */
    private int mNetworkState;								/** State of network */
    private boolean mIsNetworkEnabled;						/** True if we're going to use network updates */
    private boolean mIsGpsEnabled;							/** True if we're going to use gps updates */
    private boolean mIsPassiveEnabled;						/** True if we're going to use passive updates */
    private GLocationProfile mProfile;						/** Location profile */
    private GLocationListener mListener;					/** Listener */
    private LocationManager mLocationManager;				/** LocationManager this class runs on */
    private Handler mHandler;                               /** Handler to schedule location and permission timers */
    private NetworkProvider mProviderNetwork;				/** Network */
    private GpsProvider mProviderGps;						/** Gps */
    private PassiveProvider mProviderPassive;               /** Passive */
    private LocationTimer mLocationTimer;					/** Schedules another retry if we don't get a fix on gps */
    private PermissionTimer mPermissionTimer;               /** Schedules another retry if there is no location permission */
    /**
     * Set by an accepted GPS fix; cleared by LocationTimer and whenever GPS is stopped.
     */
    private boolean mGpsFixed;                              /** For network provider - got gps fix yet */
    /**
     * Reference point for isBetterLocation in handleLocation; cleared by restartProviders.
     */
    private Location mLastLocation;                         /** Last recorded location */
}
