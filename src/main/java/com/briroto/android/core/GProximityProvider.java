/*
 * Monitors GRegion areas and reports entries and exits to its GProximityListener. Location changes
 * and network loss are fed in from outside.
 */
package com.briroto.android.core;

public interface GProximityProvider
{
    void setProximityListener(GProximityListener listener);

    void startMonitoring(GRegion region);

    void startMonitoring(GArray<GRegion> regions);

    void stopMonitoring(GRegion region);

    GArray<GRegion> detachRegions();

    void locationChanged(GLocation location);

    void onNetworkLost();
}
