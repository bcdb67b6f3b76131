package com.briroto.android.hal;

/**
 * Platform source of Wi-Fi connection changes. The listener given to start is the Wi-Fi manager.
 */
public interface GWifiProvider
{
    void enablePulling(boolean enable, int interval);

    GWifiInfo getConnectionInfo();

    void start(Object listener);

    void stop();
}
