package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Holds a native geofence by reference and reads it through reflection. Built with Builder, or
 * wrapped around a geofence that a geofencing event carried.
 */
public class Geofence {
    private static Class<?> geofenceClass = null;
    private static Class<?> builderClass = null;

    private static Method getRequestIdMethod = null;
    private static Method setCircularRegionMethod = null;
    private static Method setExpirationDurationMethod = null;
    private static Method setRequestIdMethod = null;
    private static Method setTransitionTypesMethod = null;
    private static Method buildMethod = null;

    private static boolean loaded = false;

    private Object geofence = null;

    public Geofence(Object geofence) {
        this.geofence = geofence;
    }

    /**
     * Resolves the native classes once; a failed lookup leaves its method null, and calls through
     * it then do nothing.
     */
    private static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;

        try {
            geofenceClass = Class.forName("com.google.android.gms.location.Geofence");

            getRequestIdMethod = geofenceClass.getMethod("getRequestId");

            builderClass = Class.forName("com.google.android.gms.location.Geofence$Builder");

            setCircularRegionMethod = builderClass.getMethod("setCircularRegion", new Class[] { double.class, double.class, float.class });
            setExpirationDurationMethod = builderClass.getMethod("setExpirationDuration", new Class[] { long.class });
            setRequestIdMethod = builderClass.getMethod("setRequestId", new Class[] { String.class });
            setTransitionTypesMethod = builderClass.getMethod("setTransitionTypes", new Class[] { int.class });
            buildMethod = builderClass.getMethod("build");
        } catch (Throwable e) {

        }
    }

    /**
     * Null when the native call fails.
     */
    public String getRequestId() {
        load();
        try {
            return (String)getRequestIdMethod.invoke(geofence);
        } catch (Throwable e) {

        }
        return null;
    }

    /**
     * The native geofence, as the native client takes it.
     */
    public Object self() {
        return geofence;
    }

    /**
     * Collects the geofence settings on a native builder. Every failure is swallowed; build then
     * wraps null.
     */
    public static class Builder {
        private Object builder = null;

        public Builder() {
            load();
            try {
                builder = builderClass.newInstance();
            } catch (Throwable e) {

            }
        }

        public Geofence build() {
            Object geofence = null;
            try {
                geofence = buildMethod.invoke(builder);
            } catch (Throwable e) {

            }
            return new Geofence(geofence);
        }

        public void setCircularRegion(double latitude, double longitude, float radius) {
            try {
                setCircularRegionMethod.invoke(builder, latitude, longitude, radius);
            } catch (Throwable e) {

            }
        }

        /**
         * -1 means the geofence never expires.
         */
        public void setExpirationDuration(long durationMillis) {
            try {
                setExpirationDurationMethod.invoke(builder, durationMillis);
            } catch (Throwable e) {

            }
        }

        public void setRequestId(String requestId) {
            try {
                setRequestIdMethod.invoke(builder, requestId);
            } catch (Throwable e) {

            }
        }

        /**
         * Enter is 1, exit is 2, dwell is 4.
         */
        public void setTransitionTypes(int transitionTypes) {
            try {
                setTransitionTypesMethod.invoke(builder, transitionTypes);
            } catch (Throwable e) {

            }
        }
    }
}
