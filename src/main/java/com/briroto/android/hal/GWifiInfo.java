package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * The Wi-Fi network the device is connected to.
 */
public interface GWifiInfo extends GCommon
{
    String getBSSID();

    String getSSID();

    boolean isEqual(GCommon that);
}
