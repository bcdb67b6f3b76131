/*
 * Holds a circular region: a center latitude and longitude, a radius, an accuracy and an id, plus
 * public fields that start at wide defaults (expiry, minimum accuracy, bearing, speed, eight
 * flags) and isValid/isDirty markers. decode and encode move only the five core values, using the
 * same short keys both ways, and isEqual matches regions by id alone.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

public class LocationRegion implements GRegion {
    public LocationRegion(double latitude, double longitude, double radius, double accuracy, String id) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.accuracy = accuracy;
        this.id = id;
        this.expireTime = Long.MAX_VALUE;
        this.minAccuracy = Float.MAX_VALUE;
        this.bearing = 0.0f;
        this.speed = Float.MAX_VALUE;
        this.isDirty = false;
        this.isValid = false;
        for (int ii = 0; ii < FLAG_COUNT; ++ii) {
            flags[ii] = 0;
        }
    }

    public void decode(GPrimitive primitive)
    {
        // The extra public fields are not read here, so they keep whatever values they had before
        // decoding.
        latitude = primitive.getDouble(Helpers.staticString("lat"));
        longitude = primitive.getDouble(Helpers.staticString("lng"));
        radius = primitive.getDouble(Helpers.staticString("rds"));
        accuracy = primitive.getDouble(Helpers.staticString("acc"));
        id = primitive.getString(Helpers.staticString("id"));
    }

    public void encode(GPrimitive primitive, int options)
    {
        primitive.put(Helpers.staticString("lat"), latitude);
        primitive.put(Helpers.staticString("lng"), longitude);
        primitive.put(Helpers.staticString("rds"), radius);
        primitive.put(Helpers.staticString("acc"), accuracy);
        // An empty id is left out, so a primitive encoded from such a region carries no id key.
        if (!Helpers.isEmpty(id)) {
            primitive.put(Helpers.staticString("id"), id);
        }
    }

    public boolean hasLocation() {
        return Location.isValid(latitude, longitude);
    }

    public int getLatitudeE6() {
        // Scales to millionths of a degree and truncates toward zero: 37.4219983 becomes 37421998,
        // and -122.0840575 becomes -122084057.
        return (int)(latitude * 1E6);
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLongitudeE6() {
        return (int)(longitude * 1E6);
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getRadius() {
        return radius;
    }

    public String getId() {
        return id;
    }

    public boolean isEqual(GCommon common) {
        // The cast throws ClassCastException for any other GCommon type, while a null argument
        // passes the cast and yields false. Two regions with the same id are equal whatever their
        // coordinates.
        LocationRegion other = (LocationRegion) common;
        return other != null && Helpers.safeEquals(id, other.id);
    }

    public boolean isValid;
    public boolean isDirty;
    private double latitude;
    private double longitude;
    private double radius;
    private double accuracy;
    private String id;
    public long expireTime;
    public long flags[] = new long[FLAG_COUNT];
    public float minAccuracy;
    public float bearing;
    public float speed;
    public static final int FLAG_COUNT = 8;
}
