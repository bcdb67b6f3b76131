package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GWifiInfo;
import com.briroto.android.hal.GWifiProvider;

/**
 * Watches the Wi-Fi connection and tells its sources about it.
 */
public interface GWifiManager extends GCommon
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);

    GWifiProvider getWifiProvider();
    void add(WifiInfoSource source);

    void connected(GWifiInfo info);
    void disconnected(GWifiInfo info);
}
