package com.briroto.android.hal;

/**
 * Platform source of activity recognition updates.
 */
public interface GActivityProvider
{
    boolean isSupported();

    void onNetworkLost();

    void registerUpdates(GActivityListener listener, long period);

    void removeUpdates(GActivityListener listener);
}
