/*
 * Delivers fused location fixes through a client created by GooglePlayServicesUtil. start creates
 * the client and connects it. Updates are requested only after onConnected reports a connection
 * and both permissions are held; otherwise a 15-second timer polls for permission. Each fix is
 * converted, given a derived speed when it has none, and forwarded to the listener. The overall
 * state is recomputed on connection events and on every fix: 3 with permission and location
 * services enabled, 2 otherwise.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.LocationClient;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GLocationPrivate;

/**
 * LocationProvider implementation built on the Google Play Services fused location client.
 * Shares some code with LocationProvider.
 */
class LocationProviderFuse
    implements GLocationProvider,
               GooglePlayServicesClient.ConnectionCallbacks,
               GooglePlayServicesClient.OnConnectionFailedListener,
               LocationListener
{
    /**
     * The default request is built from preset 3. No client is connected yet, so applyProfile's
     * re-request does nothing here.
     */
    public LocationProviderFuse(Context context) {
        // Init
        mContext = context;
        mState = 1;
        mConnected = false;

        applyProfile(LocationProvider.createProfile(3));
    }

    private void updateState() {
        boolean hasLocationPermission = LocationProvider.hasLocationPermission(mContext);
        boolean hasLocationServices = isLocationServicesEnabled();
        if (hasLocationPermission && hasLocationServices) {
            setState(3);
        } else {
            setState(2);
        }
    }

    /**
     * A null profile falls back to preset 3. The new request replaces the old one and is sent at
     * once when connected; otherwise onConnected uses it later.
     */
    public void applyProfile(GLocationProfile profile) {
        // If no profile is set, revert to the default profile.
        if (null == profile) {
            profile = LocationProvider.createProfile(3);
        }
        mLocationRequest = createRequest(profile);
        reRequestUpdates();
    }

    /**
     * Returns null unless the client is connected and both permissions are held, and also when the
     * client has no cached fix.
     */
    public GLocation getLastKnownLocation() {
        if (mLocationClient != null && mConnected) {
            if (!LocationProvider.hasLocationPermission(mContext)) {
                return null;
            }

            Location location = mLocationClient.getLastLocation();
            if (location != null) {
                return LocationProvider.toGLocation(location);
            }
        }
        return null;
    }

    /**
     * From API 31 this reports 0 when fine location is granted and 1 otherwise; older releases
     * always report 0.
     */
    public int getLocationAccuracyAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 0 : 1;
        }

        return 0;
    }

    public int getLocationPermission() {
        return Platform.getLocationPermission(mContext);
    }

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
     * Started means a client exists, even if it has not connected yet.
     */
    public boolean isStarted() {
        return (null != mLocationClient);
    }

    /**
     * Both permission and an established connection are required, because the client cannot take
     * requests before onConnected.
     */
    protected void reRequestUpdates() {
        if (!LocationProvider.hasLocationPermission(mContext)) {
            return;
        }

        // May be called by applyProfile before the client is connected, so check for that here
        if (mConnected) {
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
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
     * mConnected is set first, so the permission timer and reRequestUpdates can use the client
     * from here on.
     */
    public void onConnected(Bundle connectionHint) {
        mConnected = true;
        updateState();

        if (!LocationProvider.hasLocationPermission(mContext)) {
            // Don't even try to start location updates, until we get location permission.
            // But at the same time schedule timer to try and start updates later.
            startPermissionTimer(this);
            return;
        }

        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    public void onConnectionFailed(ConnectionResult result) {
        updateState();
    }

    /**
     * The state is refreshed while mConnected is still true, and the pending permission timer is
     * cancelled.
     */
    public void onDisconnected() {
        updateState();
        stopPermissionTimer();
        mConnected = false;
    }

    /**
     * Fixes are dropped when no listener is set, and mLastFix is not updated then. updateSpeed may
     * set a speed on the converted object before it is forwarded.
     */
    public void onLocationChanged(Location androidLocation) {
        if (null == mListener) {
            return;
        }

        GLocation location = LocationProvider.toGLocation(androidLocation);
        updateState();
        updateSpeed(location);
        mListener.locationChanged(location);
    }

    public void onNetworkLost() {
        mConnected = false;
    }

    public void setLocationListener(GLocationListener listener) {
        mListener = listener;
    }

    /**
     * Connecting is asynchronous, so updates start in onConnected. This object serves as both
     * connection and failure callback.
     */
    public void start() {
        if (null == mLocationClient) {
            mLocationClient = GooglePlayServicesUtil.createLocationClient(mContext, this, this);
            mLocationClient.connect();
        }
    }

    /**
     * Updates are removed before disconnecting, and the client is dropped so a later start creates
     * a new one.
     */
    public void stop() {
        if (null != mLocationClient) {
            stopPermissionTimer();
            mLocationClient.removeLocationUpdates(this);
            mLocationClient.disconnect();
            mLocationClient = null;
            mConnected = false;
        }
    }

    public String toString() {
        return "com.briroto.android.hal.LocationProviderFuse";
    }

    /**
     * True only when services are supported, pass the version check and support location; any
     * exception gives false.
     */
    public static boolean isFusedAvailable(Context context) {
        try {
            boolean supported = GooglePlayServicesUtil.isSupported(context);
            if (supported) {
                if (   !(GooglePlayServicesUtil.isVersionSupported(context, 4000000))
                       || !(GooglePlayServicesUtil.isLocationSupported(context))) {
                    supported = false;
                }
            }
            return supported;
        } catch (Throwable t) {}
        return false;
    }

    /**
     * Only the priority and the frequency, used as the interval, are taken from the profile.
     */
    protected LocationRequest createRequest(GLocationProfile profile) {
        LocationRequest request = LocationRequest.create();
        request.setPriority(profile.getPriority());
        request.setInterval(profile.getFrequency());
        return request;
    }

    protected void setState(int state) {
        if (state != mState) {
            mState = state;
            if (null != mListener) {
                mListener.stateChanged(state);
            }
        }
    }

    /**
     * Derives a speed in metres per second from the stored previous fix when the new fix has none
     * and its accuracy is at most 50. A NaN accuracy compares false and is not rejected. The first
     * qualifying fix is only stored. Example: 30 m apart and 3000 ms later gives 30 / 3000 × 1000
     * = 10 m/s. Equal timestamps return before mLastFix is replaced, which avoids dividing by
     * zero. The cast requires the object to be a GLocationPrivate.
     */
    private void updateSpeed(GLocation location) {
        // If there is already a speed value, no need to generate our own
        if (location.hasSpeed()) {
            return;
        }

        // Make sure accuracy is good enough
        if (location.getHAccuracy() > 50.0f)
        {
            return;
        }

        // Check for first fix
        GLatLng last = mLastFix;
        if (last == null) {
            mLastFix = location;
            return;
        }

        // Compute speed from last fix and this fix
        float[] results = new float[3];
        Location.distanceBetween(last.getLatitude(),
                                 mLastFix.getLongitude(),
                                 location.getLatitude(),
                                 location.getLongitude(),
                                 results);
        long time = location.getTime() - mLastFix.getTime();
        if (time == 0) {
            return;
        }
        float speed = (results[0] / time) * 1000.0f;

        // Set this speed value on the native location
        ((GLocationPrivate) location).setSpeed(speed);

        // Set last fix
        mLastFix = location;
    }

    /**
     * The handler is created on the first scheduling call and binds to that thread's looper. A
     * rejected post clears the field so a later call can try again.
     */
    protected void startPermissionTimer(GLocationProvider provider) {
        if (null == mPermissionTimer) {
            Debug.log(1, "[LocationProvider] Starting permission timer");

            mPermissionTimer = new PermissionTimer(provider);

            if (mHandler == null) {
                mHandler = new Handler();
            }

            if (!(mHandler.postDelayed(mPermissionTimer, 15000L))) {
                mPermissionTimer = null;
            }
        }
    }

    private class PermissionTimer
        implements Runnable
    {
        private GLocationProvider provider;

        public PermissionTimer(GLocationProvider provider) {
            this.provider = provider;
        }

        /**
         * Clears its field first so that it can reschedule itself every 15 seconds. Once
         * permission appears, it requests updates only if connected, because otherwise onConnected
         * will do so, and then refreshes the state.
         */
        public void run() {
            Debug.log(1, "[PermissionTimer] Permission timer fired");
            mPermissionTimer = null;

            if (!LocationProvider.hasLocationPermission(mContext)) {
                // Still don't have permission, so restart timer and check again in a bit.
                startPermissionTimer(provider);
            } else {
                // We now have permission, so try to start updates again.
                if (mLocationClient != null && mConnected) {
                    mLocationClient.requestLocationUpdates(mLocationRequest,
                                                           LocationProviderFuse.this);
                }
                updateState();
            }
        }
    }

    private Context mContext;
    private int mState;

    /**
     * Flag means that client is connected now and therefore it is ready to be used, to register listeners for instance.
     */
    private boolean mConnected;

    private GLocationListener mListener;
    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    private Handler mHandler;
    private PermissionTimer mPermissionTimer;				/** Schedules another retry if there is no location permission */
    /**
     * Previous fix used to derive speed; only fixes without their own speed and with accuracy of
     * at most 50 replace it.
     */
    private GLocation mLastFix;
}
