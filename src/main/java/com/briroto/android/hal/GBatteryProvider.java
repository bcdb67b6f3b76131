package com.briroto.android.hal;

/**
 * Platform source of battery status and wake locks.
 */
public interface GBatteryProvider
{
    void acquireWakeLock();

    int getLevel();

    boolean isBatteryOptimizationIgnored();

    boolean isPlugged();

    boolean isPresent();

    void releaseWakeLock();

    void setBatteryListener(GBatteryListener listener);

    void start();

    void stop();
}
