/*
 * Combines the public GLocationManager with GLocationListener and GProximityListener, so the
 * object that holds the location and proximity providers is also one they can report to. Besides
 * the start, stop and setActive calls found on the other managers here, it covers location
 * permission, starting and stopping updates, numbered location profiles and monitoring of GRegion
 * values.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;

/**
 * Library-side view of the location manager: lifecycle, providers, profiles and region
 * monitoring, plus the callbacks its providers report to.
 */
public interface GLocationManagerPrivate extends GLocationManager, GLocationListener, GProximityListener
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);

    // Providers

    GLocationProvider getLocationProvider();
    GProximityProvider getProximityProvider();
    /**
     * Only the proximity provider has a setter; this interface lets callers read the location
     * provider but not replace it.
     */
    void setProximityProvider(GProximityProvider proximityProvider);
    void restartProvider();
    int getLocationPermission();

    // Location updates

    boolean shouldStartLocationManager(int profile, boolean active);
    void startStopLocation(boolean active);
    boolean isFilteringEnabled();

    // Profiles

    boolean areProfilesEnabled();
    GLocationProfile getProfile(int profileNo);
    void updateProfile(boolean force);

    // Regions

    void startMonitoring(GRegion region);
    void stopMonitoring(GRegion region);
}
