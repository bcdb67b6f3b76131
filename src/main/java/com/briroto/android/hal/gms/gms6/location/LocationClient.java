/*
 * Adapts the Play services location client to this library's location and geofencing API, reaching
 * it entirely through reflection. init stores the native listener interfaces, the client class,
 * its constructor and its methods in static fields shared by all instances. Each instance holds
 * one native client built with proxy-wrapped connection callbacks. Calls convert arguments on the
 * way in (geofences to native objects, listeners to proxies) and results on the way out. Every
 * reflective failure is swallowed, leaving a no-op or a default value. GeofencingEvent reads
 * geofence intents through the client's static methods, and three proxy handlers turn native
 * callbacks into calls on the wrapped listeners.
 */
package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

public class LocationClient extends com.briroto.android.hal.gms.location.LocationClient {
    private static Class<?> locationClientClass = null;

    private static Constructor<?> clientConstructor = null;

    private static Method connectMethod = null;
    private static Method disconnectMethod = null;
    private static Method requestLocationUpdatesMethod = null;
    private static Method removeLocationUpdatesMethod = null;
    private static Method getLastLocationMethod = null;
    private static Method addGeofencesMethod = null;
    private static Method removeGeofencesByIdsMethod = null;
    private static Method removeGeofencesByIntentMethod = null;
    private static Method hasErrorMethod = null;
    private static Method getGeofenceTransitionMethod = null;
    private static Method getTriggeringGeofencesMethod = null;

    private static Class<?> locationListenerClass = null;

    private static Method onLocationChangedMethod = null;

    private static Method hashCodeMethod = null;
    private static Method equalsMethod = null;

    private static Class<?> onAddGeofencesResultListenerClass = null;

    private static Method onAddGeofencesResultMethod = null;

    private static Class<?> onRemoveGeofencesResultListenerClass = null;

    private static Method onRemoveGeofencesByPendingIntentResultMethod = null;
    private static Method onRemoveGeofencesByRequestIdsResultMethod = null;

    private Object client = null;

    /**
     * init must have succeeded both here and in the common GooglePlayServicesClient; otherwise
     * construction throws inside the try, client stays null, and later calls do nothing.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
        try {
            client = clientConstructor.newInstance(context,
                    com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.ConnectionCallbacksProxy.create(connectionCallbacks),
                    com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(onConnectionFailedListener));

        } catch (Throwable e) {

        }
    }

    public static boolean init() {
        try {
            // The listener interfaces are resolved before the client class because the client's
            // method lookups below use them as parameter types.
            locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");

            onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", Location.class);
            // The Object methods are kept so the proxy handlers can recognise hashCode and equals
            // calls made on a proxy.
            hashCodeMethod = Object.class.getMethod("hashCode");
            equalsMethod = Object.class.getMethod("equals", new Class[] { Object.class });

            onAddGeofencesResultListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");

            onAddGeofencesResultMethod = onAddGeofencesResultListenerClass.getMethod("onAddGeofencesResult", new Class[] { int.class, String[].class });

            onRemoveGeofencesResultListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");

            onRemoveGeofencesByPendingIntentResultMethod = onRemoveGeofencesResultListenerClass.getMethod("onRemoveGeofencesByPendingIntentResult", new Class[] { int.class, PendingIntent.class });
            onRemoveGeofencesByRequestIdsResultMethod = onRemoveGeofencesResultListenerClass.getMethod("onRemoveGeofencesByRequestIdsResult", new Class[] { int.class, String[].class });

            // Once this class loads, init reports success even if a later constructor or method
            // lookup throws, because the return checks only this field; the remaining fields then
            // stay null.
            locationClientClass = Class.forName("com.google.android.gms.location.LocationClient");

            clientConstructor = locationClientClass.getConstructor(
                    new Class[]{Context.class,
                            com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._ConnectionCallbacks,
                            com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._OnConnectionFailedListener});

            connectMethod = locationClientClass.getMethod("connect");
            disconnectMethod = locationClientClass.getMethod("disconnect");
            // The first parameter type comes from LocationRequest, so that class's native type
            // must already be loaded when this lookup runs.
            requestLocationUpdatesMethod = locationClientClass.getMethod("requestLocationUpdates", LocationRequest._LocationRequest, locationListenerClass );
            removeLocationUpdatesMethod = locationClientClass.getMethod("removeLocationUpdates", locationListenerClass);
            getLastLocationMethod = locationClientClass.getMethod("getLastLocation");
            addGeofencesMethod = locationClientClass.getMethod("addGeofences", List.class, PendingIntent.class, onAddGeofencesResultListenerClass);
            removeGeofencesByIdsMethod = locationClientClass.getMethod("removeGeofences", List.class, onRemoveGeofencesResultListenerClass);
            removeGeofencesByIntentMethod = locationClientClass.getMethod("removeGeofences", PendingIntent.class, onRemoveGeofencesResultListenerClass);

            // These three methods take an Intent, and GeofencingEvent calls them without a target
            // object, so they are used as static methods.
            hasErrorMethod = locationClientClass.getMethod("hasError", Intent.class);
            getGeofenceTransitionMethod = locationClientClass.getMethod("getGeofenceTransition", Intent.class);

            getTriggeringGeofencesMethod = locationClientClass.getMethod("getTriggeringGeofences", Intent.class);

        } catch (Throwable e) {

        }
        return (null != locationClientClass);
    }

    /**
     * addGeofencesMethod is looked up after requestLocationUpdatesMethod, so a true result here
     * also means location updates were resolved; the context is not used.
     */
    public static boolean isGeofencingSupported(Context context) {
        return (null != locationClientClass && null != addGeofencesMethod);
    }

    /**
     * True when the class loaded and the request-updates lookup succeeded; the context is not
     * used.
     */
    public static boolean isLocationSupported(Context context) {
        return (null != locationClientClass && null != requestLocationUpdatesMethod);
    }

    public static boolean isSupported(Context context) {
        return (null != locationClientClass);
    }

    @Override
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
        try {
            // Each wrapper is replaced by its native object from self(), keeping list order; a
            // null list throws inside the try, and nothing is sent.
            List<Object> objects = new Vector<Object>(geofences.size());
            for (Geofence geofence: geofences) {
                objects.add(geofence.self());
            }
            // The listener reaches the native client as a proxy that may remap the status code;
            // see OnAddGeofencesResultListenerProxy.
            Object listenerObject = OnAddGeofencesResultListenerProxy.create(listener);
            addGeofencesMethod.invoke(client, objects, pendingIntent, listenerObject);
        } catch(Throwable e) {

        }
    }

    @Override
    public void connect() {
        try {
            connectMethod.invoke(client);
        } catch(Throwable e) {

        }
    }

    @Override
    public void disconnect() {
        try {
            disconnectMethod.invoke(client);
        } catch (Throwable e) {

        }
    }

    @Override
    public Location getLastLocation() {
        try {
            // Returns null when the call fails or the client was never built, and also when the
            // native client itself returns null.
            return (Location)getLastLocationMethod.invoke(client);
        } catch (Throwable e) {

        }
        return null;
    }

    @Override
    public void removeGeofences(List<String> ids, OnRemoveGeofencesResultListener listener) {
        try {
            Object listenerObject = OnRemoveGeofencesResultListenerProxy.create(listener);
            // ids is passed through unchanged, since request ids are already strings.
            removeGeofencesByIdsMethod.invoke(client, ids, listenerObject);
        } catch(Throwable e) {

        }
    }

    @Override
    public void removeLocationUpdates(LocationListener listener) {
        try {
            // A fresh proxy is built here; its handler makes it equal to, and hash the same as,
            // the proxy built by requestLocationUpdates for the same listener.
            removeLocationUpdatesMethod.invoke(client, LocationListenerHandler.create(listener));
        } catch (Throwable e) {

        }
    }

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        try {
            // getRequest supplies the native request object passed to the reflected method.
            requestLocationUpdatesMethod.invoke(client, request.getRequest(), LocationListenerHandler.create(listener));
        } catch(Throwable e) {

        }
    }

    @Override
    public void removeGeofences(PendingIntent intent, OnRemoveGeofencesResultListener listener) {
        try {
            Object listenerObject = OnRemoveGeofencesResultListenerProxy.create(listener);
            removeGeofencesByIntentMethod.invoke(client, intent, listenerObject);
        } catch(Throwable e) {

        }
    }

    public static class GeofencingEvent implements com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent {
        private Intent intent = null;

        public GeofencingEvent(Intent intent) {
            this.intent = intent;
        }

        /**
         * Defaults to 0 when the reflective call fails or init did not resolve the method.
         */
        public int getGeofenceTransition() {
            int geofenceTransition = 0;
            try {
                 // Passing null as the target reaches the native static method, because
                 // Method.invoke ignores the target for static methods.
                 geofenceTransition = (Integer)getGeofenceTransitionMethod.invoke(null, this.intent);
            } catch (Throwable e) {

            }
            return geofenceTransition;
        }

        public List<Geofence> getTriggeringGeofences() {
            try {
                // Each native geofence is wrapped in a Geofence, in the same order; null is
                // returned instead of a list when the call fails, including when the native call
                // returns null.
                List<Object> geofences = (List<Object>)getTriggeringGeofencesMethod.invoke(null, this.intent);
                Vector<Geofence> result = new Vector<Geofence>(geofences.size());
                for (Object geofence : geofences) {
                    result.add(new Geofence(geofence));
                }
                return result;
            } catch (Throwable e) {

            }
            return null;
        }

        /**
         * Reports true when the reflective call fails, so a failed lookup is treated as an error
         * event.
         */
        public boolean hasError() {
            try {
                return (Boolean)hasErrorMethod.invoke(null, this.intent);
            } catch (Throwable e) {

            }
            return true;
        }
    }

    /**
     * Proxy handler for the native location listener: onLocationChanged passes the Location
     * straight through, and hashCode and equals are answered from the wrapped listener.
     */
    public static class LocationListenerHandler implements InvocationHandler {
        private LocationListener listener;

        private LocationListenerHandler(LocationListener listener) {
            this.listener = listener;
        }

        public static Object create(LocationListener listener) {
            return Proxy.newProxyInstance(
                    locationListenerClass.getClassLoader(),
                    new Class [] { locationListenerClass },
                    new LocationListenerHandler(listener));
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if (method.equals(onLocationChangedMethod)) {
                    listener.onLocationChanged((Location) args[0]);
                } else if (method.equals(hashCodeMethod)) {
                    return listener.hashCode();
                } else if (method.equals(equalsMethod)) {
                    try {
                        // This succeeds only when the other object is a proxy backed by this
                        // handler class; a plain object, a null, or a different handler throws,
                        // which gives false.
                        LocationListenerHandler otherProxy = (LocationListenerHandler) Proxy.getInvocationHandler(args[0]);
                        return (listener.equals(otherProxy.listener));
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    // Other Object methods, such as toString, run on the wrapped listener; any
                    // failure is swallowed and null is returned.
                    return method.invoke(listener, args);
                }
            } catch (Throwable e) {

            }
            return null;
        }
    }

    /**
     * Proxy handler for the native add-geofences result listener; it forwards only the status
     * code, drops the request id array, and compares proxies by their wrapped listener.
     */
    public static class OnAddGeofencesResultListenerProxy implements InvocationHandler {
        private OnAddGeofencesResultListener listener;

        private OnAddGeofencesResultListenerProxy(OnAddGeofencesResultListener listener) {
            this.listener = listener;
        }

        /**
         * A new proxy is made on every add call, so the native client sees a distinct listener
         * object each time.
         */
        public static Object create(OnAddGeofencesResultListener listener) {
            return Proxy.newProxyInstance(
                    onAddGeofencesResultListenerClass.getClassLoader(),
                    new Class [] { onAddGeofencesResultListenerClass },
                    new OnAddGeofencesResultListenerProxy(listener));
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if (method.equals(onAddGeofencesResultMethod)) {
                    // For example, a native 1 reaches the listener as 13, while 0 or any other
                    // code passes unchanged.
                    int n = (Integer) args[0];
                    // Status code 1 is reported as 13
                    if (1 == n) {
                        n = 13;
                    }
                    listener.onAddGeofencesResult(n);
                } else if (method.equals(equalsMethod)) {
                    try {
                        OnAddGeofencesResultListenerProxy otherProxy = (OnAddGeofencesResultListenerProxy) Proxy.getInvocationHandler(args[0]);
                        return (listener.equals(otherProxy.listener));
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    // hashCode is not intercepted, so it reaches the wrapped listener here and
                    // hashes the same way as in LocationListenerHandler.
                    return method.invoke(listener, args);
                }
            } catch (Throwable e) {

            }
            return null;
        }
    }

    /**
     * Proxy handler for the native remove-geofences result listener, which has two callbacks: the
     * pending-intent result forwards the code and the intent, and the request-ids result forwards
     * only the code. Unlike the add proxy, it passes codes unchanged.
     */
    public static class OnRemoveGeofencesResultListenerProxy implements InvocationHandler {
        private OnRemoveGeofencesResultListener listener;

        private OnRemoveGeofencesResultListenerProxy(OnRemoveGeofencesResultListener listener) {
            this.listener = listener;
        }

        public static Object create(OnRemoveGeofencesResultListener listener) {
            return Proxy.newProxyInstance(
                    onRemoveGeofencesResultListenerClass.getClassLoader(),
                    new Class [] { onRemoveGeofencesResultListenerClass },
                    new OnRemoveGeofencesResultListenerProxy(listener));
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if (method.equals(onRemoveGeofencesByPendingIntentResultMethod)) {
                    listener.onRemoveGeofencesByPendingIntentResult((Integer)args[0], (PendingIntent)args[1]);
                } else if (method.equals(onRemoveGeofencesByRequestIdsResultMethod)) {
                    listener.onRemoveGeofencesByRequestIdsResult((Integer)args[0]);
                } else if (method.equals(equalsMethod)) {
                    try {
                        // Equality follows the same rule as in the other handlers: two proxies are
                        // equal when their wrapped listeners are equal.
                        OnRemoveGeofencesResultListenerProxy otherProxy = (OnRemoveGeofencesResultListenerProxy) Proxy.getInvocationHandler(args[0]);
                        return (listener.equals(otherProxy.listener));
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    return method.invoke(listener, args);
                }
            } catch (Throwable e) {

            }
            return null;
        }
    }
}
