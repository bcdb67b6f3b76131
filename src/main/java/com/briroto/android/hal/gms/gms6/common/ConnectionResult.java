/*
 * Wraps a Google Play services connection result object reached through reflection. Its error code
 * is read through a Method that init looks up once, so init must succeed before getErrorCode can
 * reach the native object.
 */
package com.briroto.android.hal.gms.gms6.common;

import java.lang.reflect.Method;

public class ConnectionResult extends com.briroto.android.hal.gms.common.ConnectionResult {
    public static Class<?> _ConnectionResult = null;

    private static Method getErrorCodeMethod = null;

    private Object nativeResult = null;

    public ConnectionResult(Object object) {
        nativeResult = object;
    }

    public static boolean init() {
        try {
            _ConnectionResult = Class.forName("com.google.android.gms.common.ConnectionResult");

            getErrorCodeMethod = _ConnectionResult.getMethod("getErrorCode");

            return true;
        } catch (Throwable e) {}

        return false;
    }

    public static boolean isSupported() {
        return (null != _ConnectionResult);
    }

    /**
     * Any failure lands on the fallback code below: init not having run, a null wrapped object, or
     * the reflective call throwing.
     */
    public int getErrorCode() {
        try {
            return (Integer)getErrorCodeMethod.invoke(nativeResult);
        } catch (Throwable e) {
        }

        // Error code reported when the native call fails
        return 8;
    }
}
