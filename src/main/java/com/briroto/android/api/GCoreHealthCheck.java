package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Checks the device settings that location sharing depends on. Each check answers a report
 * whose value is a bool (on or off) or a long (a state code).
 */
public interface GCoreHealthCheck extends GCommon
{
    /**
     * Location permission state (long).
     */
    GHealthReport checkLocationAuth();

    /**
     * Precise or approximate location (long).
     */
    GHealthReport checkLocationAccuracyAuth();

    /**
     * Notification permission state (long).
     */
    GHealthReport checkNotificationAuth();

    /**
     * Whether the application is exempt from battery optimizations (bool).
     */
    GHealthReport checkBatteryOptimization();

    /**
     * Whether mobile data can be used (long).
     */
    GHealthReport checkMobileDataAvailability();

    /**
     * Background data restriction state (long).
     */
    GHealthReport checkRestrictBackgroundStatus();

    /**
     * Whether Wi-Fi scanning is on (bool).
     */
    GHealthReport checkIsWifiScanningEnabled();

    /**
     * Whether Bluetooth scanning is on (bool).
     */
    GHealthReport checkIsBluetoothScanningEnabled();
}
