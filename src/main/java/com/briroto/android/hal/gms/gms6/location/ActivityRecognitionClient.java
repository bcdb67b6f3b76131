/*
 * Drives the Play services activity recognition client through reflection. init stores the native
 * class, its constructor and four of its methods in static fields. Each instance then builds one
 * native client, passing proxy-wrapped callbacks, and forwards connect, disconnect and update
 * requests to it. Every reflective call swallows failures, so an instance whose native client was
 * never built quietly does nothing.
 */
package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ActivityRecognitionClient extends com.briroto.android.hal.gms.location.ActivityRecognitionClient {
    private static Class<?> activityRecognitionClass = null;

    private static Constructor<?> clientConstructor = null;

    private static Method connectMethod = null;
    private static Method disconnectMethod = null;
    private static Method requestActivityUpdatesMethod = null;
    private static Method removeActivityUpdatesMethod = null;

    private static Object placeholder = null;

    private Object client = null;

    public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
        try {
            // Both this class's init and the common GooglePlayServicesClient init must have run
            // first; otherwise the constructor call or proxy creation throws, the error is
            // swallowed and client stays null.
            client = clientConstructor.newInstance(context,
                    com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.ConnectionCallbacksProxy.create(connectionCallbacks),
                    com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(onConnectionFailedListener));

        } catch (Throwable e) {

        }
    }

    public static boolean init() {
        try {
            // Result types are prepared first; their return values are not checked.
            DetectedActivity.init();
            ActivityRecognitionResult.init();
            activityRecognitionClass = Class.forName("com.google.android.gms.location.ActivityRecognitionClient");

            // The parameter types are the native callback interfaces, so the proxies created in
            // the constructor match this signature.
            clientConstructor = activityRecognitionClass.getConstructor(
                    new Class[]{Context.class,
                            com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._ConnectionCallbacks,
                            com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._OnConnectionFailedListener});

            connectMethod = activityRecognitionClass.getMethod("connect");
            disconnectMethod = activityRecognitionClass.getMethod("disconnect");
            requestActivityUpdatesMethod = activityRecognitionClass.getMethod("requestActivityUpdates", new Class[]{long.class, PendingIntent.class});
            removeActivityUpdatesMethod = activityRecognitionClass.getMethod("removeActivityUpdates", new Class[]{PendingIntent.class});
            return true;
        } catch (Throwable e) {

        }
        return false;
    }


    /**
     * Only checks that the class loaded, so it can return true even when a later lookup in init
     * failed and init returned false; the context is not used.
     */
    public static boolean isSupported(Context context) {
        return (null != activityRecognitionClass);
    }

    public void connect() {
        try {
            connectMethod.invoke(client);
        } catch (Throwable e) {
        }
    }

    public void disconnect() {
        try {
            disconnectMethod.invoke(client);
        } catch (Throwable e) {
        }
    }

    @Override
    public void removeActivityUpdates(PendingIntent pendingIntent) {
        try {
            removeActivityUpdatesMethod.invoke(client, pendingIntent);
        } catch (Throwable e) {

        }
    }

    @Override
    public void requestActivityUpdates(long l, PendingIntent pendingIntent) {
        try {
            // invoke boxes l and passes it as the long first argument, followed by the pending
            // intent.
            requestActivityUpdatesMethod.invoke(client, l, pendingIntent);
        } catch (Throwable e) {

        }
    }
}
