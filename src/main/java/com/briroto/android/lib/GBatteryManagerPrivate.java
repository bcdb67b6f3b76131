package com.briroto.android.lib;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.hal.GBatteryProvider;

/**
 * Library-side view of the battery manager.
 */
public interface GBatteryManagerPrivate extends GBatteryManager
{
    GBatteryProvider getProvider();

    void logBatteryEvent(String event);
}
