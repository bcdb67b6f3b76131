package com.briroto.android.hal.gms.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.briroto.android.hal.gms.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.location.LocationClient;

import java.lang.reflect.Method;

/**
 * Entry point to Play Services: availability checks, and creation of the clients, which are the
 * gms6 implementations. Every check loads what it needs on first use, so calling init first is
 * optional.
 */
public class GooglePlayServicesUtil {
    private static boolean loaded = false;

    private static Method isGooglePlayServicesAvailableMethod = null;

    /**
     * Resolves the availability check and initializes the client bridges. Runs only once; later
     * calls return at once.
     */
    public static synchronized void init() {
        if (loaded) {
            return;
        }
        loaded = true;

        try {
            Class<?> utilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");

            isGooglePlayServicesAvailableMethod = utilClass.getMethod("isGooglePlayServicesAvailable", Context.class);
        } catch (Throwable e) {

        }

        // Also initializes the activity recognition and location client bridges.
        com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.init();
    }

    /**
     * True only when Play Services reports itself available (status 0, SUCCESS) on this device.
     */
    public static boolean isSupported(Context context) {
        init();
        try {
            return (0 == (Integer)isGooglePlayServicesAvailableMethod.invoke(null, context));
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * True when the installed Play Services app has at least the given version code, for example
     * 4000000 for 4.0.
     */
    public static boolean isVersionSupported(Context context, int version) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return (info.versionCode >= version);
        } catch (Throwable e) {

        }
        return false;
    }

    public static boolean isActivityRecognitionSupported(Context context) {
        init();
        return com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient.isSupported(context);
    }

    public static boolean isGeofencingSupported(Context context) {
        init();
        return com.briroto.android.hal.gms.gms6.location.LocationClient.isGeofencingSupported(context);
    }

    public static boolean isLocationSupported(Context context) {
        init();
        return com.briroto.android.hal.gms.gms6.location.LocationClient.isLocationSupported(context);
    }

    public static ActivityRecognitionClient createActivityRecognitionClient(Context context,
            GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
        init();
        return new com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient(context, connectionCallbacks, onConnectionFailedListener);
    }

    public static LocationClient createLocationClient(Context context,
            GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
        init();
        return new com.briroto.android.hal.gms.gms6.location.LocationClient(context, connectionCallbacks, onConnectionFailedListener);
    }

    /**
     * Reads the geofencing event carried by an intent that Play Services delivered, through the
     * served library's own reader; null when the intent carries none.
     */
    public static LocationClient.GeofencingEvent getGeofencingEventFromIntent(Context context, Intent intent) {
        init();
        return com.briroto.android.hal.gms.gms11.location.GeofencingEvent.fromIntent(intent);
    }
}
