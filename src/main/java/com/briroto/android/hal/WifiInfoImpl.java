/*
 * Holds one network's SSID and BSSID, and treats two instances as equal only when both values
 * match under Helpers.safeEquals.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

class WifiInfoImpl
        implements GWifiInfo
{
    public WifiInfoImpl(String ssid, String bssid) {
        _ssid = ssid;
        _bssid = bssid;
    }

    @Override
    public String getBSSID() { return _bssid; }
    @Override
    public String getSSID() { return _ssid; }

    @Override
    public boolean isEqual(GCommon that) {
        WifiInfoImpl thatInfo = ((WifiInfoImpl) that);

        // A null argument casts to null, so this returns false for null.
        if (thatInfo == null) return false;

        if (Helpers.safeEquals(_ssid, thatInfo._ssid)
                && Helpers.safeEquals(_bssid, thatInfo._bssid)) {
            return true;
        }
        return false;
    }

    private String  _ssid;
    private String  _bssid;
}
