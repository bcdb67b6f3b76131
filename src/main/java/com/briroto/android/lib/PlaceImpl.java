/*
 * A coordinate and name value that reads and writes itself as a GPrimitive. The no-argument
 * constructor leaves NaN coordinates for decode to fill. clone copies all three fields, and
 * isEqual compares all three.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * A named point: a ticket destination, a trigger location or a favorite place. Stored and sent as
 * {"lat","lng","name"}.
 */
public class PlaceImpl implements GPlacePrivate, GPersistable
{
    /**
     * An empty place, filled by decode.
     */
    public PlaceImpl()
    {
        // NaN marks a place with no position yet, distinct from every real coordinate, 0,0
        // included.
        m_latitude = Double.NaN;
        m_longitude = Double.NaN;
    }

    public PlaceImpl(double lat, double lng, String name)
    {
        m_latitude = lat;
        m_longitude = lng;
        m_name = name;
    }

    //  GLatLng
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
        // Scales degrees to millionths and truncates toward zero: 12.3456789 gives 12345678, and
        // -0.0000015 gives -1.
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

    //  GPlace
    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public GPlace clone()
    {
        return new PlaceImpl(m_latitude, m_longitude, m_name);
    }

    /**
     * Places are equal when coordinates and name match.
     */
    @Override
    public boolean isEqual(GPlace other)
    {
        if (null == other)
        {
            return false;
        }
        // Exact double comparison: two places a tiny rounding apart differ, and NaN never equals
        // NaN, so two places without coordinates are never equal.
        return (m_latitude == other.getLatitude()) &&
               (m_longitude == other.getLongitude()) &&
               Helpers.safeEquals(m_name, other.getName());
    }

    //  GPlacePrivate
    @Override
    public void encode(GPrimitive primitive, int flags)
    {
        primitive.put(Helpers.staticString("lat"), m_latitude);
        primitive.put(Helpers.staticString("lng"), m_longitude);
        // The name key is left out when the name is null or empty, while lat and lng are always
        // written.
        if (!Helpers.isEmpty(m_name))
        {
            primitive.put(Helpers.staticString("name"), m_name);
        }
    }

    @Override
    public void decode(GPrimitive primitive)
    {
        // Overwrites all three fields, including the name when the "name" key is absent.
        m_latitude = primitive.getDouble(Helpers.staticString("lat"));
        m_longitude = primitive.getDouble(Helpers.staticString("lng"));
        m_name = primitive.getString(Helpers.staticString("name"));
    }

    private double m_latitude;
    private double m_longitude;
    private String m_name;
}
