/*
 * Read-only settings that GLocationProvider.applyProfile takes to configure location updates.
 */
package com.briroto.android.core;

public interface GLocationProfile
{
    int getProfile();

    int getMode();

    int getSource();

    int getPriority();

    double getDistance();

    double getAccuracy();

    long getFrequency();
}
