/*
 * Keeps a circular geofence trigger, built either from constructor arguments or by decode,
 * together with a LocationRegion derived from its center, radius and the id held by the base
 * Trigger. The circle's four fields are stored under short keys next to the base fields. Any
 * change to the center, radius or id needs a new region, so both the full constructor and decode
 * end by rebuilding it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

/**
 * Trigger of type 1 that fires when a circle is entered (transition 1) or left (transition 2).
 * The monitored region carries the trigger id, so region events find the trigger by id. Common
 * fields are delegated to Trigger.
 */
class GeoTrigger implements GGeoTrigger
{
    /**
     * Used before decode.
     */
    public GeoTrigger()
    {
        // Nothing else is set here, so getRegion returns null until decode runs.
        m_base = new Trigger(1);
    }

    public GeoTrigger(String name, boolean autoSend, GTicket ticket, GLatLng location, long radius, int transition)
    {
        m_base = new Trigger(1, name, autoSend, ticket);
        m_latitude = location.getLatitude();
        m_longitude = location.getLongitude();
        m_radius = radius;
        m_transition = transition;
        // This must come last, because updateRegion reads the fields assigned above and the id
        // that the base Trigger now holds.
        updateRegion();
    }

    @Override
    public GRegion getRegion()
    {
        return m_region;
    }

    @Override
    public int getTransition()
    {
        return m_transition;
    }

    @Override
    public boolean autoSend()
    {
        return m_base.autoSend();
    }

    @Override
    public String getId()
    {
        return m_base.getId();
    }

    @Override
    public String getName()
    {
        return m_base.getName();
    }

    @Override
    public GTicket getTicket()
    {
        return m_base.getTicket();
    }

    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return m_base.getTimeConstraint();
    }

    @Override
    public int getType()
    {
        return m_base.getType();
    }

    @Override
    public void decode(GPrimitive obj)
    {
        // The base is decoded first so that its id is in place before updateRegion reads it.
        m_base.decode(obj);
        m_latitude = obj.getDouble(Helpers.staticString("lat"));
        m_longitude = obj.getDouble(Helpers.staticString("lng"));
        m_radius = obj.getLong(Helpers.staticString("rds"));
        // The transition is stored as a long and narrowed back to int here.
        m_transition = (int)obj.getLong(Helpers.staticString("trn"));
        // The region takes the decoded id.
        updateRegion();
    }

    @Override
    public void encode(GPrimitive obj, int flags)
    {
        // The keys written here are the ones decode reads, so decoding encoded output restores the
        // same circle and transition.
        m_base.encode(obj, flags);
        obj.put(Helpers.staticString("lat"), m_latitude);
        obj.put(Helpers.staticString("lng"), m_longitude);
        obj.put(Helpers.staticString("rds"), m_radius);
        obj.put(Helpers.staticString("trn"), m_transition);
    }

    private void updateRegion()
    {
        // Each call assigns a new region object, so a region returned by getRegion before a decode
        // is not updated by it.
        m_region = new LocationRegion(m_latitude, m_longitude, m_radius, 0.0, m_base.getId());
    }

    private Trigger m_base;
    private double m_latitude;
    private double m_longitude;
    private long m_radius;
    private int m_transition;
    private LocationRegion m_region;
}
