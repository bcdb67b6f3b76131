/*
 * Gets a location that satisfies the caller, starting location updates only when the current fix
 * is rejected. getLocation checks the current location first. If that fails, it creates a helper
 * that registers as a briroto listener, starts location and posts a timeout runnable. Each kind-1
 * event or timeout asks the listener again. cleanupAll stops location, cancels any pending timeout
 * and unregisters.
 */
package com.briroto.android.toolbox;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;

public class CurrentLocationHelper implements GEventListener
{
    /**
     * isLocationSatisfactory decides when to stop. locationError is called when briroto is null or
     * not started. locationTimeout returns true to give up, or false to wait another full period.
     */
    public interface GListener extends GCommon
    {
        boolean isLocationSatisfactory(GLocation location);
        void locationError();
        boolean locationTimeout();
    }

    /**
     * Returns true only when a helper was created and the answer will come through later
     * callbacks. False means either an error was reported or the current location already
     * satisfied the listener.
     */
    public static boolean getLocation(GBriroto briroto, GListener listener, long locationTimeoutMillis)
    {
        if (briroto == null || !briroto.isStarted())
        {
            listener.locationError();
            return false;
        }
        GLocation current = briroto.getLocationManager().getLocation();
        if (listener.isLocationSatisfactory(current))
        {
            return false;
        }
        // The caller gets no reference to the instance; it runs through its listener registration
        // and the posted runnable until cleanupAll.
        new CurrentLocationHelper(briroto, listener, locationTimeoutMillis);
        return true;
    }

    private CurrentLocationHelper(GBriroto briroto, GListener listener, long locationTimeoutMillis)
    {
        _briroto = briroto;
        _listener = listener;
        _locationTimeoutMillis = locationTimeoutMillis;

        _briroto.addListener(this);
        _locationManager = _briroto.getLocationManager();
        _locationManager.startLocation();
        setLocationTimeout();
    }

    private void setLocationTimeout()
    {
        _locationTimeout = new LocationTimeout(this);
        _briroto.getHandler().postDelayed(_locationTimeout, _locationTimeoutMillis);
    }

    private void cleanupLocationTimeout()
    {
        if (_locationTimeout != null)
        {
            _briroto.getHandler().cancel(_locationTimeout);
        }
        _locationTimeout = null;
    }

    private void cleanupAll()
    {
        if (_locationManager != null)
        {
            _locationManager.stopLocation(false);
        }
        _locationManager = null;
        cleanupLocationTimeout();
        _briroto.removeListener(this);
    }

    /**
     * The reference is cleared first because this runnable has already fired, so
     * cleanupLocationTimeout will not try to cancel it. A timeout that arrives after cleanupAll
     * finds _locationManager null and returns.
     */
    private void timeoutLocation()
    {
        _locationTimeout = null;
        if (_locationManager == null)
            return;
        if (_listener.locationTimeout())
        {
            cleanupAll();
        }
        else
        {
            setLocationTimeout();
        }
    }

    /**
     * Any kind-1 event cancels the pending timeout and re-checks the location. A rejected location
     * posts a fresh full timeout, so each such event pushes the deadline back.
     */
    public void eventsOccurred(GBriroto briroto, int events, int type, Object object)
    {
        if (1 == events)
        {
            cleanupLocationTimeout();
            GLocation location = _locationManager.getLocation();
            if (_listener.isLocationSatisfactory(location))
            {
                cleanupAll();
            }
            else
            {
                setLocationTimeout();
            }
        }
    }

    private long _locationTimeoutMillis;
    private GBriroto _briroto;
    private GLocationManager _locationManager;
    private GListener _listener;
    private Runnable _locationTimeout;

    /**
     * Holds an explicit helper reference, and run delegates to timeoutLocation when the handler
     * fires it.
     */
    private class LocationTimeout implements Runnable
    {
        private CurrentLocationHelper _helper;

        public LocationTimeout(CurrentLocationHelper helper)
        {
            _helper = helper;
        }

        public void run()
        {
            _helper.timeoutLocation();
        }
    }
}
