/*
 * Location source: setLocationListener receives its fixes, applyProfile sets how they are
 * gathered, and start and stop bracket the updates.
 */
package com.briroto.android.core;

public interface GLocationProvider
{
    void setLocationListener(GLocationListener listener);

    void applyProfile(GLocationProfile profile);

    void start();

    void stop();

    boolean isStarted();

    GLocation getLastKnownLocation();

    boolean isLocationServicesEnabled();

    int getLocationPermission();

    int getLocationAccuracyAuth();
}
