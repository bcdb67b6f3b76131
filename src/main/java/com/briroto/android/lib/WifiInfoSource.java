package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Source of the current Wi-Fi SSID, given its session through attachBriroto.
 */
interface WifiInfoSource extends GCommon {

    void attachBriroto(GBrirotoPrivate briroto);
    void reset();
    String getSSID();

}
