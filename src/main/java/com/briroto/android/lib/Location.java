/*
 * Represents one position fix: a time, latitude and longitude, and five optional float readings
 * that hold NaN when absent. The has methods test for that NaN. Static helpers give great-circle
 * distance, initial bearing, and a validity test that the instance queries and LatLng reuse.
 * Coordinates are set only by a constructor or decode, while time, speed and bearing also have
 * setters. encode and decode map the fields to short keys in a GPrimitive, writing an optional
 * value only when it is present.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * A location fix. Optional values (speed, bearing, altitude and both accuracies) are NaN when the
 * fix does not carry them.
 */
public class Location implements GLocationPrivate
{
    /**
     * Mean earth radius in meters, used by the distance and bearing helpers.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * An empty fix, filled by decode.
     */
    public Location()
    {
        // With NaN coordinates, hasLocation is false until decode fills them. The time stays 0.
        m_latitude = Double.NaN;
        m_longitude = Double.NaN;
        m_speed = Float.NaN;
        m_bearing = Float.NaN;
        m_altitude = Float.NaN;
        m_hAccuracy = Float.NaN;
        m_vAccuracy = Float.NaN;
    }

    public Location(long time, double lat, double lng, float speed, float bearing, float altitude, float hAccuracy, float vAccuracy)
    {
        // Values are stored as given, so a caller marks an absent optional reading by passing NaN.
        m_time = time;
        m_latitude = lat;
        m_longitude = lng;
        m_speed = speed;
        m_bearing = bearing;
        m_altitude = altitude;
        m_hAccuracy = hAccuracy;
        m_vAccuracy = vAccuracy;
    }

    //=========================================================================
    // Static helpers
    //=========================================================================

    /**
     * Great circle distance in meters between two points given in degrees.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2)
    {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lng2 - lng1);
        // Haversine formula. From 0,0 to 1,0, dPhi is 0.017453, a is sin²(0.0087266) = 7.615e-5,
        // and c is 0.017453, so the result is 6371000 × 0.017453 ≈ 111195 m. A NaN input gives a
        // NaN result.
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2) +
                   Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS * c;
    }

    /**
     * Initial bearing in degrees, 0 to 360 clockwise from north, to go from the first point to the
     * second.
     */
    public static double bearing(double lat1, double lng1, double lat2, double lng2)
    {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLambda = Math.toRadians(lng2 - lng1);
        // y and x are the east and north components of the initial direction, so atan2 yields -180
        // to 180 degrees.
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        double deg = Math.toDegrees(Math.atan2(y, x));
        // Adding 360 before the modulo moves negative angles into range. A point due west gives
        // -90, then (270 + 360) % 360 = 270. A point due north gives 0.
        return (deg + 360.0) % 360.0;
    }

    /**
     * Coordinates are valid when both are numbers within range. The point 0,0 counts as no
     * location, since missing coordinates read back as zeros.
     */
    public static boolean isValid(double latitude, double longitude)
    {
        // NaN must be tested first, because every comparison with NaN is false and would pass the
        // range test below.
        if (Double.isNaN(latitude) || Double.isNaN(longitude))
        {
            return false;
        }
        if ((latitude < -90.0) || (latitude > 90.0) || (longitude < -180.0) || (longitude > 180.0))
        {
            return false;
        }
        // Only the exact pair 0,0 is rejected. A point at 0, 0.5 on the equator is valid.
        return !((0.0 == latitude) && (0.0 == longitude));
    }

    //=========================================================================
    // GLatLng
    //=========================================================================

    @Override
    public double getLatitude()
    {
        return m_latitude;
    }

    @Override
    public double getLongitude()
    {
        return m_longitude;
    }

    @Override
    public int getLatitudeE6()
    {
        // The cast truncates toward zero, so 48.8566139 becomes 48856613. A NaN latitude becomes
        // 0.
        return (int)(m_latitude * 1E6);
    }

    @Override
    public int getLongitudeE6()
    {
        return (int)(m_longitude * 1E6);
    }

    @Override
    public boolean hasLocation()
    {
        return isValid(m_latitude, m_longitude);
    }

    //=========================================================================
    // GLocation
    //=========================================================================

    /**
     * Distance in meters to another point.
     */
    @Override
    public float distanceTo(GLatLng other)
    {
        // other must not be null. The double distance is narrowed to float, and a NaN coordinate
        // on either side yields NaN.
        return (float)distance(m_latitude, m_longitude, other.getLatitude(), other.getLongitude());
    }

    /**
     * Fixes do not record which provider made them.
     */
    @Override
    public String getProvider()
    {
        return null;
    }

    @Override
    public long getTime()
    {
        return m_time;
    }

    @Override
    public float getSpeed()
    {
        return m_speed;
    }

    @Override
    public float getBearing()
    {
        return m_bearing;
    }

    @Override
    public float getAltitude()
    {
        return m_altitude;
    }

    @Override
    public float getHAccuracy()
    {
        return m_hAccuracy;
    }

    @Override
    public float getVAccuracy()
    {
        return m_vAccuracy;
    }

    @Override
    public boolean hasSpeed()
    {
        // Only NaN means absent, so a reading of 0 counts as present.
        return !Float.isNaN(m_speed);
    }

    @Override
    public boolean hasBearing()
    {
        return !Float.isNaN(m_bearing);
    }

    @Override
    public boolean hasAltitude()
    {
        return !Float.isNaN(m_altitude);
    }

    @Override
    public boolean hasHAccuracy()
    {
        return !Float.isNaN(m_hAccuracy);
    }

    @Override
    public boolean hasVAccuracy()
    {
        return !Float.isNaN(m_vAccuracy);
    }

    //=========================================================================
    // GLocationPrivate
    //=========================================================================

    @Override
    public void setTime(long time)
    {
        m_time = time;
    }

    @Override
    public void setSpeed(float speed)
    {
        m_speed = speed;
    }

    @Override
    public void setBearing(float bearing)
    {
        m_bearing = bearing;
    }

    /**
     * Absent optional values are left out, and decode reads a missing key back as NaN.
     */
    @Override
    public void encode(GPrimitive obj, int verbosity)
    {
        // Time and both coordinates are always written, even when they are NaN.
        obj.put(Helpers.staticString("t"), m_time);
        obj.put(Helpers.staticString("lat"), m_latitude);
        obj.put(Helpers.staticString("lng"), m_longitude);
        putOptional(obj, Helpers.staticString("spd"), m_speed);
        putOptional(obj, Helpers.staticString("brg"), m_bearing);
        putOptional(obj, Helpers.staticString("alt"), m_altitude);
        putOptional(obj, Helpers.staticString("hacc"), m_hAccuracy);
        putOptional(obj, Helpers.staticString("vacc"), m_vAccuracy);
    }

    @Override
    public void decode(GPrimitive loc)
    {
        // The three required keys are read without a hasKey check, unlike the optional ones.
        m_time = loc.getLong(Helpers.staticString("t"));
        m_latitude = loc.getDouble(Helpers.staticString("lat"));
        m_longitude = loc.getDouble(Helpers.staticString("lng"));
        m_speed = getOptional(loc, Helpers.staticString("spd"));
        m_bearing = getOptional(loc, Helpers.staticString("brg"));
        m_altitude = getOptional(loc, Helpers.staticString("alt"));
        m_hAccuracy = getOptional(loc, Helpers.staticString("hacc"));
        m_vAccuracy = getOptional(loc, Helpers.staticString("vacc"));
    }

    //=========================================================================
    // Private
    //=========================================================================

    private static void putOptional(GPrimitive obj, String key, float value)
    {
        if (!Float.isNaN(value))
        {
            // The value is stored as a float and read back through getDouble in getOptional.
            obj.put(key, value);
        }
    }

    private static float getOptional(GPrimitive obj, String key)
    {
        // A missing key gives NaN, so encode followed by decode keeps an absent value absent.
        return obj.hasKey(key) ? (float)obj.getDouble(key) : Float.NaN;
    }

    private long m_time;
    private double m_latitude;
    private double m_longitude;
    private float m_speed;
    private float m_bearing;
    private float m_altitude;
    private float m_hAccuracy;
    private float m_vAccuracy;
}
