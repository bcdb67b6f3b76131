package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Holds a native location request and sets it up through reflection. The native class is
 * resolved when this class loads, so the client lookups that take it as a parameter type can rely
 * on it.
 */
public class LocationRequest {
    private static Method createMethod = null;
    private static Method setIntervalMethod = null;
    private static Method setPriorityMethod = null;

    // Declared after the methods above, whose initializers would otherwise clear what loadClass
    // sets.
    public static final Class<?> _LocationRequest = loadClass();

    private Object request = null;

    private LocationRequest(Object request) {
        this.request = request;
    }

    private static Class<?> loadClass() {
        try {
            Class<?> requestClass = Class.forName("com.google.android.gms.location.LocationRequest");

            createMethod = requestClass.getMethod("create");
            setIntervalMethod = requestClass.getMethod("setInterval", new Class[] { long.class });
            setPriorityMethod = requestClass.getMethod("setPriority", new Class[] { int.class });

            return requestClass;
        } catch (Throwable e) {

        }
        return null;
    }

    /**
     * Wraps a new native request; it wraps null when the native call fails.
     */
    public static LocationRequest create() {
        Object request = null;
        try {
            request = createMethod.invoke(null);
        } catch (Throwable e) {

        }
        return new LocationRequest(request);
    }

    /**
     * The native request, as the native client takes it.
     */
    public Object getRequest() {
        return request;
    }

    public void setInterval(long millis) {
        try {
            setIntervalMethod.invoke(request, millis);
        } catch (Throwable e) {

        }
    }

    /**
     * Takes the native priority values, e.g. 100 for high accuracy and 102 for balanced power.
     */
    public void setPriority(int priority) {
        try {
            setPriorityMethod.invoke(request, priority);
        } catch (Throwable e) {

        }
    }
}
