/*
 * A timestamped fix from a named provider. Accuracy, altitude, speed and bearing each pair with a
 * has-check telling whether that reading is present.
 */
package com.briroto.android.core;

public interface GLocation extends GLatLng
{
    /**
     * Distance in meters.
     */
    float distanceTo(GLatLng other);

    long getTime();

    String getProvider();

    boolean hasHAccuracy();

    float getHAccuracy();

    boolean hasVAccuracy();

    float getVAccuracy();

    boolean hasAltitude();

    float getAltitude();

    boolean hasSpeed();

    float getSpeed();

    boolean hasBearing();

    float getBearing();
}
