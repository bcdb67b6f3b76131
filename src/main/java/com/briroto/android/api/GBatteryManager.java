package com.briroto.android.api;

/**
 * Watches the battery and holds the wake lock used while sharing.
 */
public interface GBatteryManager extends GEventSink
{
    /**
     * Tells whether the battery level is high enough for sharing.
     */
    boolean isBatteryOk();

    /**
     * Tells whether the application is exempt from battery optimizations.
     */
    boolean isBatteryOptimizationIgnored();

    /**
     * Tells whether the wake lock is used.
     */
    boolean isWakeLockEnabled();

    /**
     * Allows or forbids the use of the wake lock.
     */
    void enableWakeLock(boolean enable);
}
