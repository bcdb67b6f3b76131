package com.briroto.android.hal.gms.location;

import android.location.Location;

/**
 * Receives the location fixes requested from a LocationClient.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
