/*
 * Fields are set one at a time, and getLocationProfile returns the result. Activity, auto-pause
 * and significant-change settings have no getter on GLocationProfile.
 */
package com.briroto.android.core;

public interface GLocationProfileBuilder
{
    void setMode(int mode);

    void setSource(int source);

    void setPriority(int priority);

    void setDistance(int distance);

    void setAccuracy(int accuracy);

    void setFrequency(int frequency);

    void setActivity(int activity);

    void setAutoPauseEnabled(boolean enabled);

    void setSignificantLocationChangeMonitoringEnabled(boolean enabled);

    GLocationProfile getLocationProfile();
}
