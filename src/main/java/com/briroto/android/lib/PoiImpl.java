/*
 * Mutable holder for a point of interest: plain getters, setters for every field but the id, and a
 * field-by-field clone. PoiCodec reads these getters when it writes the server form.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.core.GLatLng;

/**
 * A user point of interest: a labelled, named location with an optional address and the ids it
 * has at an outside provider.
 */
class PoiImpl implements GPoiPrivate
{
    public PoiImpl()
    {
    }

    /**
     * The copy shares the location and address objects, which are never changed in place.
     */
    @Override
    public GPoiPrivate clone()
    {
        PoiImpl poi = new PoiImpl();
        // The strings are immutable, so copying references keeps the clone independent for the
        // text fields.
        poi.m_id = m_id;
        poi.m_label = m_label;
        poi.m_name = m_name;
        poi.m_location = m_location;
        poi.m_address = m_address;
        poi.m_externalId = m_externalId;
        poi.m_providerId = m_providerId;
        return poi;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getLabel()
    {
        return m_label;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public GLatLng getLocation()
    {
        return m_location;
    }

    public GAddress getAddress()
    {
        return m_address;
    }

    public String getExternalId()
    {
        return m_externalId;
    }

    public String getProviderId()
    {
        return m_providerId;
    }

    @Override
    public void setAddress(GAddress address)
    {
        // Stored as given; PoiCodec writes it only when the object is GPersistable.
        m_address = address;
    }

    @Override
    public void setExternalId(String externalId)
    {
        m_externalId = externalId;
    }

    @Override
    public void setLabel(String label)
    {
        m_label = label;
    }

    @Override
    public void setLocation(GLatLng latLng)
    {
        m_location = latLng;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public void setProviderId(String providerId)
    {
        m_providerId = providerId;
    }

    /**
     * Has no setter here; clone is the only place that assigns it.
     */
    private String m_id;
    private String m_label;
    private String m_name;
    private GLatLng m_location;
    private GAddress m_address;
    /**
     * Written as "external_id" only when not empty.
     */
    private String m_externalId;
    private String m_providerId;
}
