/*
 * Holds a fixed latitude and longitude in degrees that cannot be changed after construction, and
 * answers the GLatLng queries from them, using the same validity rule as Location so both types
 * agree on what counts as a position.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;

/**
 * A plain coordinate pair in degrees.
 */
public class LatLng implements GLatLng
{
    public LatLng(double latitude, double longitude)
    {
        m_latitude = latitude;
        m_longitude = longitude;
    }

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
        // The cast truncates toward zero, so 12.3456789 becomes 12345678 and -12.3456789 becomes
        // -12345678. A NaN coordinate becomes 0.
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
        return Location.isValid(m_latitude, m_longitude);
    }

    private double m_latitude;
    private double m_longitude;
}
