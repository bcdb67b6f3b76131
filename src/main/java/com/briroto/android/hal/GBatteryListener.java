package com.briroto.android.hal;

/**
 * Receives the battery status reported by a GBatteryProvider.
 */
public interface GBatteryListener
{
    void updateStatus(int level, boolean plugged, boolean present);
}
