/*
 * Callbacks a GLocationProvider makes with new fixes and with state changes.
 */
package com.briroto.android.core;

public interface GLocationListener
{
    void locationChanged(GLocation location);

    void stateChanged(int state);

    void locationAccuracyAuthChanged();
}
