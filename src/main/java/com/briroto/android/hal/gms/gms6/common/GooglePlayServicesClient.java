/*
 * Loads the Play services connection callback interfaces by reflection and bridges them to this
 * library's own callback types with dynamic proxies. init stores the interfaces and their methods
 * in shared static fields, then initializes the location clients, whose constructor lookups depend
 * on those fields. The two nested handlers use the same fields to tell which interface method a
 * call targets, and pass every other call to the wrapped callback.
 */
package com.briroto.android.hal.gms.gms6.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms6.location.LocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient {
    public static Class<?> _ConnectionCallbacks = null;

    private static Method onConnectedMethod = null;
    private static Method onDisconnectedMethod = null;

    public static Class<?> _OnConnectionFailedListener = null;

    private static Method onConnectionFailedMethod = null;

    public static boolean init() {
        try {
            // This must run first because ConnectionResult's native class is the parameter type of
            // the onConnectionFailed lookup below; its own boolean result is not checked here.
            ConnectionResult.init();

            _ConnectionCallbacks = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");

            onConnectedMethod = _ConnectionCallbacks.getMethod("onConnected", Bundle.class);
            onDisconnectedMethod = _ConnectionCallbacks.getMethod("onDisconnected");

            _OnConnectionFailedListener = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");

            onConnectionFailedMethod = _OnConnectionFailedListener.getMethod("onConnectionFailed", ConnectionResult._ConnectionResult);

            // These run last because their constructor lookups use _ConnectionCallbacks and
            // _OnConnectionFailedListener; their results do not change what init returns.
            ActivityRecognitionClient.init();

            LocationClient.init();

            return true;
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * Routes onConnectionFailed to the wrapped listener, wrapping the raw native argument in a
     * ConnectionResult.
     */
    public static class OnConnectionFailedListenerProxy implements InvocationHandler {
        private OnConnectionFailedListener listener;

        private OnConnectionFailedListenerProxy(OnConnectionFailedListener listener) {
            this.listener = listener;
        }

        /**
         * Builds a proxy that implements the native listener interface; init must already have set
         * _OnConnectionFailedListener.
         */
        public static Object create(OnConnectionFailedListener listener) {
            return Proxy.newProxyInstance(
                    _OnConnectionFailedListener.getClassLoader(),
                    new Class[] { _OnConnectionFailedListener },
                    new OnConnectionFailedListenerProxy(listener));
        }

        /**
         * Any throwable from the wrapped listener or the forwarded call is swallowed, and null is
         * returned.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if (method.equals(onConnectionFailedMethod)) {
                    listener.onConnectionFailed(new ConnectionResult(args[0]));
                } else {
                    return method.invoke(listener, args);
                }
            } catch (Throwable e) {

            }

            return null;
        }
    }

    public static class ConnectionCallbacksProxy implements InvocationHandler {
        private ConnectionCallbacks callbacks;

        private ConnectionCallbacksProxy(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        public static Object create(ConnectionCallbacks callbacks) {
            return Proxy.newProxyInstance(
                    _ConnectionCallbacks.getClassLoader(),
                    new Class[] { _ConnectionCallbacks },
                    new ConnectionCallbacksProxy(callbacks));
        }

        /**
         * onConnected receives the Bundle argument unchanged and onDisconnected takes none; other
         * methods, such as those of Object, are invoked on the wrapped callbacks, and failures are
         * swallowed.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                if (method.equals(onConnectedMethod)) {
                    callbacks.onConnected((Bundle)args[0]);
                } else if (method.equals(onDisconnectedMethod)) {
                    callbacks.onDisconnected();
                } else {
                    return method.invoke(callbacks, args);
                }
            } catch (Throwable e) {

            }

            return null;
        }
    }
}
