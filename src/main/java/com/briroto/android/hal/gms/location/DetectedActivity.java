package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Holds a native detected activity by reference and reads it through the getters resolved in
 * init.
 */
public class DetectedActivity {
    private static Class<?> activityClass = null;

    private static Method getTypeMethod = null;
    private static Method getConfidenceMethod = null;

    private Object activity = null;

    DetectedActivity(Object activity) {
        this.activity = activity;
    }

    public static boolean init() {
        try {
            activityClass = Class.forName("com.google.android.gms.location.DetectedActivity");

            getTypeMethod = activityClass.getMethod("getType");
            getConfidenceMethod = activityClass.getMethod("getConfidence");

            return true;
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * Native types: 0 in vehicle, 1 on bicycle, 2 on foot, 3 still, 4 unknown, 5 tilting. A failed
     * read reports 4, unknown.
     */
    public int getType() {
        try {
            return (Integer)getTypeMethod.invoke(activity);
        } catch (Throwable e) {

        }
        return 4;
    }

    /**
     * Confidence 0 to 100; a failed read reports 0.
     */
    public int getConfidence() {
        try {
            return (Integer)getConfidenceMethod.invoke(activity);
        } catch (Throwable e) {

        }
        return 0;
    }
}
