/*
 * Geographic point, read as degrees or as integer degrees times one million.
 */
package com.briroto.android.core;

public interface GLatLng extends GCommon
{
    boolean hasLocation();

    double getLatitude();

    double getLongitude();

    int getLatitudeE6();

    int getLongitudeE6();
}
