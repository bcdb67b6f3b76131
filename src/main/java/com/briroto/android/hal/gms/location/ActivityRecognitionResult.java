package com.briroto.android.hal.gms.location;

import android.content.Intent;

import java.lang.reflect.Method;

/**
 * Holds a native activity recognition result by reference and reads it through the methods
 * resolved in init.
 */
public class ActivityRecognitionResult {
    private static Class<?> resultClass = null;

    private static Method hasResultMethod = null;
    private static Method extractResultMethod = null;
    private static Method getMostProbableActivityMethod = null;

    private Object result = null;

    private ActivityRecognitionResult(Object result) {
        this.result = result;
    }

    public static boolean init() {
        try {
            resultClass = Class.forName("com.google.android.gms.location.ActivityRecognitionResult");

            hasResultMethod = resultClass.getMethod("hasResult", Intent.class);
            extractResultMethod = resultClass.getMethod("extractResult", Intent.class);
            getMostProbableActivityMethod = resultClass.getMethod("getMostProbableActivity");

            return true;
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * False also when init failed or the native call fails.
     */
    public static boolean hasResult(Intent intent) {
        try {
            return (Boolean)hasResultMethod.invoke(null, intent);
        } catch (Throwable e) {

        }
        return false;
    }

    /**
     * Null when the intent holds no result or the native call fails.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        try {
            Object result = extractResultMethod.invoke(null, intent);
            if (null != result) {
                return new ActivityRecognitionResult(result);
            }
        } catch (Throwable e) {

        }
        return null;
    }

    /**
     * Null when the native call fails.
     */
    public DetectedActivity getMostProbableActivity() {
        try {
            Object activity = getMostProbableActivityMethod.invoke(result);
            if (null != activity) {
                return new DetectedActivity(activity);
            }
        } catch (Throwable e) {

        }
        return null;
    }
}
