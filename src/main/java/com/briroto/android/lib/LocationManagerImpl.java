/*
 * Filters incoming location fixes, counts requests to run location, and chooses one of four
 * profiles that drive the platform location provider. Fixes arrive in locationChanged, are moved
 * onto the main thread, and are checked by isLocationUsable and validateLocation. A fix that
 * passes is stored, forwarded to the proximity provider and added to briroto; a fix that fails is
 * declined. computeProfileIndex picks the profile from history, data rate, battery and activity
 * state, and applying it starts or stops the provider and resets the accuracy threshold. start
 * must run before fixes or profiles are handled, and after stop, callbacks return early because
 * briroto is null.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * Class which implements location manager for Briroto
 */
class LocationManagerImpl implements GLocationManagerPrivate
{
    /**
     * A profile accuracy or distance above this value is doubled to form the threshold; at or
     * below it, the threshold falls back to WIDE_ACCURACY.
     */
    private static final int NARROW_ACCURACY = 100;
    private static final int WIDE_ACCURACY = 200;
    private static final int WIDE_MULTIPLIER = 2;
    private static final float MAX_METERS_PER_SECOND = 357.632f; // 800 mph
    private static final long MAX_LOCATION_AGE = 30 * 60 * 1000; // 30 minutes

    /**
     * Reference count of startLocation callers; briroto.startStopLocation is called only when it
     * goes from 0 to 1 or back to 0.
     */
    private int startCount = 0;
    /**
     * True from startProvider until stopProvider. It is set even when no provider is assigned, so
     * a provider attached later is started in its place.
     */
    private boolean started;
    /**
     * When false, any fix that has a position is accepted without the accuracy, speed or age
     * checks.
     */
    private boolean filteringEnabled = true;
    /**
     * The largest horizontal accuracy allowed for a fix that overlaps the previous one;
     * updateAccuracyThreshold recomputes it on every profile change.
     */
    private double accuracyThreshold;
    /**
     * Becomes true once a fix has been handled since the provider last stopped. It decides whether
     * validateLocation runs the age check or the accuracy and speed checks.
     */
    private boolean locationReceived = false;
    /**
     * The last accepted fix; stopProvider clears it.
     */
    private GLocation lastLocation;
    /**
     * The last state reported by stateChanged. It starts at 1, which is logged as "undetermined".
     */
    private int locationState = 1;

    private GBrirotoPrivate briroto;
    private GBatteryManagerPrivate batteryManager;
    private GCorrectedTime correctedTime;
    private GLocationProvider locationProvider;
    private GProximityProvider proximityProvider;
    private CommonSink eventSink;

    /**
     * Empty while profiles are disabled, and four entries numbered 0 to 3 when enabled.
     */
    private GVector<GLocationProfile> profiles;
    /**
     * Index of the active profile, or -1 when none is selected.
     */
    private int profileIndex;
    private GLocationProfile currentProfile;
    private ConfigListener configListener;

    /**
     * briroto stays null until start, so fixes and state callbacks are ignored until then.
     */
    public LocationManagerImpl()
    {
        // Create sink
        eventSink = new CommonSink(Helpers.staticString("LocationManager"));

        // Reset profiles
        resetProfiles();
        resetAccuracyThreshold();
    }

    /**** Methods for accessing core *****/

    @Override
    public boolean hasContext(long contextKey)
    {
        return eventSink.hasContext(contextKey);
    }

    @Override
    public void associateContext(long contextKey, Object contextObj)
    {
        eventSink.associateContext(contextKey, contextObj);
    }

    @Override
    public Object getContext(long contextKey)
    {
        return eventSink.getContext(contextKey);
    }

    @Override
    public void clearContext(long contextKey)
    {
        eventSink.clearContext(contextKey);
    }

    @Override
    public void deriveContext(GEventSink targetSink)
    {
        eventSink.deriveContext(targetSink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

    /**** GLocationManager *****/

    @Override
    public boolean addListener(GEventListener listener)
    {
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object param)
    {
        // Events are dispatched with this manager as their source.
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, events, param);
    }

    @Override
    public void enableFiltering(boolean enable)
    {
        filteringEnabled = enable;
    }

    @Override
    public boolean areProfilesEnabled()
    {
        // Profiles count as enabled exactly when the list has entries.
        return (0 != profiles.size());
    }

    @Override
    public boolean isFilteringEnabled()
    {
        return filteringEnabled;
    }

    @Override
    public GLocation getLocation()
    {
        // If no fix has been accepted yet and the manager is started, this falls back to the
        // provider's last known fix. That fix is returned only if it passes the same filtering,
        // and it is not stored in lastLocation.
        GLocation lastLocation = this.lastLocation;
        if ((null == lastLocation) && (briroto != null))
        {
            lastLocation = locationProvider.getLastKnownLocation();
            if (!isLocationUsable(lastLocation))
            {
                lastLocation = null;
            }
        }
        return lastLocation;
    }

    @Override
    public GLocationProvider getLocationProvider()
    {
        return locationProvider;
    }

    @Override
    public GProximityProvider getProximityProvider()
    {
        return proximityProvider;
    }

    @Override
    public int getLocationState()
    {
        return locationState;
    }

    @Override
    public int getLocationPermission()
    {
        // Returns 0 until a provider is assigned.
        return (locationProvider != null) ? locationProvider.getLocationPermission() : 0;
    }

    @Override
    public int getLocationAccuracyAuthorization()
    {
        return (locationProvider != null) ? locationProvider.getLocationAccuracyAuth() : 0;
    }

    @Override
    public GLocationProfile getProfile(int profileNo)
    {
        // An out-of-range number, including any number while profiles are disabled, gives null.
        if ((profileNo < 0) || (profileNo >= profiles.size()))
        {
            return null;
        }
        return profiles.elementAt(profileNo);
    }

    @Override
    public GLocationProfile getCurrentProfile()
    {
        return currentProfile;
    }

    @Override
    public boolean updateProfile(GLocationProfile profile)
    {
        // The profile's own number selects the slot it replaces; an out-of-range number leaves
        // everything unchanged and returns false.
        int profileNo = profile.getProfile();
        if (profileNo < 0 || profileNo >= profiles.size())
        {
            return false;
        }

        profiles.setElementAt(profile, profileNo);
        // Only a change to the active slot is applied, and only when the new profile differs, so
        // an identical profile does not restart the provider.
        if (profileNo == profileIndex)
        {
            if ((currentProfile == null) || !(currentProfile.equals(profile)))
            {
                currentProfile = profile;
                applyCurrentProfile();
            }
        }
        return true;
    }

    @Override
    public void enableProfiles(boolean enabled)
    {
        if (enabled)
        {
            if (0 != profiles.size())
            {
                return;
            }
            // Creates four profiles numbered 0 to 3, matching the range computeProfileIndex
            // returns.
            for (int ii = 0; ii < 4; ++ii)
            {
                profiles.addElement(HalFactory.createLocationProfile(ii));
            }
            // Needs start() to have run, because computing the index reads state from briroto.
            updateProfile(true);
        }

        else
        {
            // Disabling clears the list and sets the index to -1, then applies a null profile. The
            // provider gets null and the threshold becomes WIDE_ACCURACY.
            if (0 == profiles.size())
            {
                return;
            }
            resetProfiles();
            applyCurrentProfile();
        }
    }

    /**** GLocationManagerPrivate *****/

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // briroto, corrected time and battery manager are set before the provider because
        // setLocationProvider calls updateProfile, and validation reads correctedTime.
        this.briroto = briroto;
        correctedTime = briroto.getCorrectedTime();
        batteryManager = (GBatteryManagerPrivate)this.briroto.getBatteryManager();

        // Add config listener
        configListener = new ConfigListener();
        GConfigPrivate configPrivate = (GConfigPrivate)this.briroto.getConfig();
        // The listener calls briroto.startStopLocation whenever a config event carries flag 2.
        configPrivate.addListener(configListener);

        // Create location provider
        GContextHolder holder = this.briroto.getContextHolder();
        // The provider is replaced through setLocationProvider, so the new one is stopped, wired
        // to this listener and given a profile.
        setLocationProvider(HalFactory.createLocationProvider(holder.getContext()));

        // Choose the proximity provider based on config
        GProximityProvider prox = (configPrivate.useBrirotoProximity()) ?
                new BrirotoProximityProvider(this.briroto.getHandler()) :
                HalFactory.createProximityProvider(holder.getContext());
        setProximityProvider(prox);
    }

    @Override
    public void stop()
    {
        ((GConfigPrivate)briroto.getConfig()).removeListener(configListener);
        configListener = null;

        // Runs before listeners are removed and briroto is cleared, because it notifies listeners
        // through briroto.
        stopProvider(true);
        resetProfiles();
        eventSink.removeAllListeners();
        batteryManager = null;
        correctedTime = null;
        briroto = null;
    }

    @Override
    public void setLocationProvider(GLocationProvider locationProvider)
    {
        if (locationProvider == null)
        {
            return;
        }

        // Remembers whether the old provider was running, because stopProvider(false) clears
        // started. The new provider is then started only when the old one was.
        boolean wasStarted = started;
        if (this.locationProvider != null)
        {
            stopProvider(false);
            this.locationProvider.setLocationListener(null);
        }

        this.locationProvider = locationProvider;
        // The new provider is stopped before the listener is attached, so it runs only through
        // startProvider.
        this.locationProvider.stop();
        this.locationProvider.setLocationListener(Helpers.wrapThis(this));
        updateProfile(true);

        if (wasStarted)
        {
            startProvider();
        }
    }

    @Override
    public void setProximityProvider(GProximityProvider proximityProvider)
    {
        if (proximityProvider == null)
        {
            return;
        }
        // Regions monitored by the old provider are moved to the new one, so monitoring continues
        // across the swap.
        GArray<GRegion> detached = null;
        if (this.proximityProvider != null)
        {
            this.proximityProvider.setProximityListener(null);
            detached = this.proximityProvider.detachRegions();
        }
        this.proximityProvider = proximityProvider;
        this.proximityProvider.setProximityListener(Helpers.wrapThis(this));
        if (detached != null)
        {
            this.proximityProvider.startMonitoring(detached);
        }
        // The new provider gets the last accepted fix immediately rather than waiting for the next
        // one.
        if (lastLocation != null)
        {
            this.proximityProvider.locationChanged(lastLocation);
        }
    }

    @Override
    public void startMonitoring(GRegion region)
    {
        proximityProvider.startMonitoring(region);
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        proximityProvider.stopMonitoring(region);
    }

    @Override
    public int startLocation()
    {
        // Only the change from 0 to 1 calls briroto.startStopLocation. For example, three callers
        // give counts 1, 2 and 3, and only the first triggers the call.
        if (1 == ++startCount)
        {
            if (briroto != null)
            {
                briroto.startStopLocation();
            }
        }
        Debug.log(1, "[LocationManager.startLocation] Counter: " + Helpers.toString(startCount));
        return startCount;
    }

    @Override
    public int stopLocation(boolean force)
    {
        // Returns -1 without changing anything when no caller is counted. force drops any count
        // straight to 0; for example, 3 becomes 0 and triggers one startStopLocation.
        if (0 == startCount)
        {
            return -1;
        }
        if (force)
        {
            startCount = 0;
        }
        else
        {
            --startCount;
        }
        if (0 == startCount)
        {
            if (briroto != null)
            {
                briroto.startStopLocation();
            }
        }
        Debug.log(1, "[LocationManager.stopLocation] Counter: " + Helpers.toString(startCount));
        return startCount;
    }

    /**** GLocationListener *****/

    @Override
    public void locationChanged(GLocation location)
    {
        // Reads briroto once, so a concurrent stop cannot null it between the check and its use.
        GBrirotoPrivate briroto = this.briroto;
        if (null == briroto) return;

        // A fix from another thread is posted to the main handler, and this same method runs again
        // there.
        if (!briroto.getHandler().isMainThread())
        {
            final GLocation fix = location;
            briroto.getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    locationChanged(fix);
                }
            });
            return;
        }
        boolean isValid = isLocationUsable(location);
        // Set after validation, so the first fix after a start or stop is judged by the age check.
        locationReceived = true;
        handleLocation(location, isValid);
    }

    @Override
    public void stateChanged(int state)
    {
        if (null == briroto) return;

        // Only a real change raises event type 8 with flag 1 and logs to diagnostics; a state
        // outside 1 to 4 is logged as "undetermined".
        if (state != locationState)
        {
            locationState = state;
            eventsOccurred(briroto, 8, 1, null);
            String strState = Helpers.staticString("undetermined");
            switch (locationState)
            {
                case 1:
                {
                    strState = Helpers.staticString("undetermined");
                }
                break;

                case 4:
                {
                    strState = Helpers.staticString("error");
                }
                break;

                case 2:
                {
                    strState = Helpers.staticString("denied");
                }
                break;

                case 3:
                {
                    strState = Helpers.staticString("acquired");
                }
                break;
            }

            briroto.getDiagnosticsManager().logEvent(Helpers.staticString("location"), Helpers.staticString("state"), strState);
        }
    }

    @Override
    public void locationAccuracyAuthChanged()
    {
        if (briroto != null)
        {
            eventsOccurred(briroto, 8, 2, null);
        }
    }

    /**** GProximityListener *****/

    @Override
    public void regionEntered(GRegion region)
    {
        if (briroto != null)
        {
            eventsOccurred(briroto, 8, 16, region);
        }
    }

    @Override
    public void regionLeft(GRegion region)
    {
        if (briroto != null)
        {
            eventsOccurred(briroto, 8, 32, region);
        }
    }

    /**** Other Methods *****/

    /** Handles a location which was returned by the Location Manager or a connected external provider */
    protected void handleLocation(GLocation location, boolean isValid)
    {
        if (null == briroto) return;

        // Other callers of this protected method may be on a worker thread. LocationTask reposts
        // the fix with its validity already decided, so it is not validated again.
        if (!briroto.getHandler().isMainThread())
        {
            Debug.log(3, "[LocationManager] Worker thread location");
            briroto.getHandler().post(new LocationTask(Helpers.wrapThis(this), location, isValid));
        }
        else
        {
            // Queued jobs are retried on every main-thread fix, whether the fix is accepted or
            // declined.
            briroto.getJobQueue().retryAll(false);
            if (isValid)
            {
                acceptLocation(location);
            }
            else
            {
                rejectLocation(location);
            }
        }
    }

    @Override
    public void handleGeofence(String regionId, int flags)
    {
        // Only flags 1 and 2 are handled: 1 raises flag 16 like regionEntered, and 2 raises flag
        // 32 like regionLeft. The region carries only the id, with NaN coordinates.
        if ((null != briroto) && !Helpers.isEmpty(regionId))
        {
            if ((1 == flags) || (2 == flags))
            {
                briroto.getTriggersManager();
                GRegion region = CoreFactory.createRegion(Double.NaN, Double.NaN, Double.NaN, regionId);
                int evt = (1 == flags) ? 16 : 32;
                eventsOccurred(briroto, 8, evt, region);
            }
        }
    }

    /**
     * Recomputes the profile index. Without force, nothing happens unless the index changes.
     * Requires profiles enabled and briroto set.
     */
    @Override
    public void updateProfile(boolean force)
    {
        // Does nothing while profiles are disabled, which is also what keeps briroto from being
        // read before start.
        if (0 == profiles.size()) return;

        int newProfileIndex = computeProfileIndex();
        // For example, if the index stays 2 and force is false, nothing happens; force true
        // reapplies profile 2 and notifies again.
        if (newProfileIndex == profileIndex && !force)
        {
            return;
        }
        Debug.log(3, "[LocationManager.updateProfile] New profile: " + Helpers.toString(newProfileIndex));

        profileIndex = newProfileIndex;
        currentProfile = profiles.elementAt(profileIndex);
        applyCurrentProfile();

        // After the switch, the new index is logged to diagnostics, a battery event is logged, and
        // event type 8 with flag 256 carries the new profile.
        briroto.getDiagnosticsManager().logEvent(Helpers.staticString("location"), Helpers.staticString("profile"), Helpers.toString(profileIndex));
        ((GBatteryManagerPrivate)briroto.getBatteryManager()).logBatteryEvent(null);
        eventsOccurred(briroto, 8, 256, currentProfile);
    }

    @Override
    public void setActive(boolean active)
    {
        // Recomputes the profile, and acts only if the index changed.
        updateProfile(false);
    }

    @Override
    public void startStopLocation(boolean active)
    {
        if (null == briroto) return;

        // The provider is started or stopped first; if the index then changes, applyCurrentProfile
        // may start or stop it again under the new profile.
        startOrStopProvider(active);
        updateProfile(false);
    }

    @Override
    public void restartProvider()
    {
        // On iOS, the restart is skipped while briroto is inactive.
        if (Platform.getOsName().equals("ios"))
        {
            if (!briroto.isActive())
            {
                return;
            }
        }

        // Only a running provider is restarted; a stopped one stays stopped.
        if (started)
        {
            stopProvider(false);
            startProvider();
        }
    }

    @Override
    public boolean shouldStartLocationManager(int profile, boolean active)
    {
        boolean startLocation = false;
        // A battery that is not OK always gives false. Otherwise location runs when active, or in
        // mode 0 with at least one startLocation caller; for example, mode 1, inactive, with a
        // count of 5 gives false.
        if (batteryManager.isBatteryOk())
        {
            if (((0 == profile) && (0 < startCount)) || active)
            {
                startLocation = true;
            }
        }
        return startLocation;
    }

    /**** Private Methods *****/

    private void startOrStopProvider(boolean active)
    {
        int profileMode;
        // Without a profile, the mode comes from briroto: inactive gives 1 and active gives 0.
        GLocationProfile location = currentProfile;
        if (null != location)
        {
            profileMode = location.getMode();
        }
        else
        {
            profileMode = (!briroto.isActive()) ? 1 : 0;
        }

        boolean shoudStartManager = shouldStartLocationManager(profileMode, active);
        if (shoudStartManager)
        {
            startProvider();
        }
        else
        {
            stopProvider(true);
        }
    }

    private void startProvider()
    {
        // started is set before the provider null check, so setLocationProvider later sees
        // wasStarted and starts the new provider.
        if (started) return;
        started = true;

        Debug.log(3, "[LocationManager] Started");
        if (null == locationProvider)
        {
            Debug.log(3, "[LocationManager] Unable to start provider - not assigned");
            return;
        }

        locationProvider.start();
        if (null != proximityProvider)
        {
            // lastLocation may be null here, because stopProvider cleared it.
            proximityProvider.locationChanged(lastLocation);
        }
    }

    private void stopProvider(boolean shouldNotify)
    {
        // Repeated calls are no-ops, and so are calls made before any start.
        if (!started) return;
        started = false;

        Debug.log(3, "[LocationManager] Stopped");
        locationProvider.stop();
        // Clearing these makes the next fix go through the age check again, instead of being
        // compared with an old fix.
        lastLocation = null;
        locationReceived = false;

        if (shouldNotify)
        {
            // Event type 8 with flag 512 is sent only on request; setLocationProvider and
            // restartProvider stop without notifying.
            eventsOccurred(briroto, 8, 512, null);
        }
    }

    private void resetProfiles()
    {
        // The index is set to -1 so the next forced or changed updateProfile always applies a
        // profile.
        profiles = new GVector<GLocationProfile>();
        profileIndex = -1;
        currentProfile = null;
    }

    private void resetAccuracyThreshold()
    {
        accuracyThreshold = WIDE_ACCURACY;
    }

    private boolean isLocationUsable(GLocation location)
    {
        // A null fix or one without a position is rejected even when filtering is off.
        if ((null == location) || !location.hasLocation())
        {
            return false;
        }
        if (!filteringEnabled)
        {
            return true;
        }
        return validateLocation((GLocationPrivate)location);
    }

    private void rejectLocation(GLocation location)
    {
        briroto.declineLocation(location);
    }

    private void acceptLocation(GLocation location)
    {
        Debug.dumpLocation(location);
        lastLocation = location;
        // The fix is stored first so the proximity provider and briroto both receive the new last
        // location.
        proximityProvider.locationChanged(lastLocation);
        briroto.addLocation(location);
    }

    private void updateAccuracyThreshold(GLocationProfile profile)
    {
        // For example, accuracy 50 and distance 150 give 150, which is doubled to 300. Accuracy 50
        // and distance 80 stay at 100, which becomes 200. A null profile also gives 200.
        double requestedAccuracy = NARROW_ACCURACY;
        if (null != profile)
        {
            double accuracy = profile.getAccuracy();
            if (accuracy > NARROW_ACCURACY)
            {
                requestedAccuracy = accuracy;
            }
            else
            {
                double distance = profile.getDistance();
                if (distance > NARROW_ACCURACY)
                {
                    requestedAccuracy = distance;
                }
            }
        }
        if (requestedAccuracy <= NARROW_ACCURACY)
        {
            requestedAccuracy = WIDE_ACCURACY;
        }
        else
        {
            requestedAccuracy *= WIDE_MULTIPLIER;
        }
        accuracyThreshold = requestedAccuracy;
    }

    private void applyCurrentProfile()
    {
        // The sharing state decides start or stop before the new profile and threshold are
        // applied.
        startOrStopProvider(briroto.isSharing());
        locationProvider.applyProfile(currentProfile);
        updateAccuracyThreshold(currentProfile);
    }

    private int computeProfileIndex()
    {
        int newProfileIndex;
        // With any active history and a high post rate, the index is 3, or 2 when config wants low
        // accuracy and the device is stationary. Otherwise it is 2, raised to 3 when plugged in
        // with high plugged accuracy, or when active with a startLocation caller. With no active
        // history, it is 1 if active and 0 if not.
        if (((GHistoryManagerPrivate)briroto.getHistoryManager()).anyActive(false))
        {
            if (briroto.getDataRateCalculator().isServerPostRateHigh())
            {
                newProfileIndex = 3;
                if (briroto.getConfigPrivate().isAccuracyStationaryLow() && briroto.getDirectionsManager().isDeviceStationary())
                {
                    newProfileIndex = 2;
                }
            }
            else
            {
                newProfileIndex = 2;

                if (briroto.getConfigPrivate().isAccuracyPluggedHigh() && briroto.getBatteryManagerPrivate().getProvider().isPlugged())
                {
                    newProfileIndex = 3;
                }

                if (briroto.isActive() && (startCount > 0))
                {
                    newProfileIndex = 3;
                }
            }
        }
        else if (briroto.isActive())
        {
            newProfileIndex = 1;
        }
        else
        {
            newProfileIndex = 0;
        }
        return newProfileIndex;
    }

    private boolean validateLocation(GLocationPrivate location)
    {
        // Grab current time
        long currentTime = correctedTime.getTime();

        // locationChanged sets locationReceived after validating, so only fixes after the first come here.
        // The age check below screens the first live fix and getLocation's last-known fallback
        // before any fix arrives.
        if (locationReceived)
        {
            // Location 1+
            if (null != lastLocation)
            {
                // Location 2+
                double currentAccuracy = (int)location.getHAccuracy();
                // The fixes overlap when they are closer than their combined accuracy. Accuracies
                // are truncated to whole numbers first.
                double distance = location.distanceTo(lastLocation);
                double jointAccuracy = currentAccuracy + (int)lastLocation.getHAccuracy();
                boolean ov = distance < jointAccuracy;
                // For example, a threshold of 200, current accuracy 250, last accuracy 50 and
                // distance 100 give a joint of 300; they overlap and 250 exceeds 200, so the fix
                // is rejected. At distance 400 there is no overlap, and the speed check follows.
                if ((currentAccuracy > accuracyThreshold) && ov)
                {
                    Debug.log(3, "[LocationManager] Bad location (hacc)");
                    return false;
                }

                // Check against implied speed (only if both are good and we've withstood other heuristics)
                // mps = m / ms (to get seconds, multiply both by 1000)
                double deltaTime = currentTime - lastLocation.getTime();
                // The last fix's time is the corrected time it was stamped with on acceptance. For
                // example, 1000 distance over 2000 ms gives 500 per second, which is above the
                // limit, so the fix is rejected.
                double accuracyEstimatedSpeed = (distance * 1000) / deltaTime;
                if (accuracyEstimatedSpeed > MAX_METERS_PER_SECOND)
                {
                    Debug.log(3, "[LocationManager] Bad location (cspeed)");
                    return false;
                }
            }
        }

        // Location 1
        else
        {
            // Check against timestamp
            long age = currentTime - location.getTime();
            // Only the first fix after a start, or a last-known fallback, is checked for age;
            // anything older than 30 minutes by corrected time is rejected.
            if (age > MAX_LOCATION_AGE)
            {
                Debug.log(3, "[LocationManager] Old location");
                return false;
            }
        }

        // Override timestamp
        location.setTime(currentTime);

        // Check reported speed
        float reportedSpeed = location.getSpeed();
        // A negative or implausible speed is replaced with NaN, but the fix is still accepted.
        if ((reportedSpeed < 0) || (reportedSpeed > MAX_METERS_PER_SECOND))
        {
            location.setSpeed(Float.NaN);
            Debug.log(3, "[LocationManager] Invalid speed");
        }

        // Return good to go
        return true;
    }

    private static class ConfigListener implements GEventListener
    {
        /**** GEventListener ****/

        @Override
        public void eventsOccurred(GBriroto target, int type, int events, Object object)
        {
            // Only flag 2 matters; the event target is assumed to be a GBrirotoPrivate.
            if (0 != (events & 2))
            {
                ((GBrirotoPrivate)target).startStopLocation();
            }
        }
    }

    /**
     * Carries a fix and its precomputed validity onto the main thread for handleLocation.
     */
    private static class LocationTask implements Runnable
    {
        private LocationManagerImpl manager;
        private GLocation location;
        private boolean isValid;

        /**** LocationTask ****/

        public LocationTask(LocationManagerImpl mgr, GLocation loc, boolean valid)
        {
            manager = mgr;
            location = loc;
            isValid = valid;
        }

        /**** Runnable ****/

        @Override
        public void run()
        {
            manager.handleLocation(location, isValid);
        }
    }
}
