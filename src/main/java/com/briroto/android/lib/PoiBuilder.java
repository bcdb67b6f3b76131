/*
 * Builds a point of interest from an empty PoiImpl or from the clone() of an existing one; setters
 * write into it and getPoi hands it out once complete.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.api.GPoiBuilder;
import com.briroto.android.core.GLatLng;

public class PoiBuilder implements GPoiBuilder
{
    public PoiBuilder(GPoi poi)
    {
        if (null == poi) {
            this.poi = new PoiImpl();
        } else {
            // The given poi must implement GPoiPrivate, or the cast throws ClassCastException.
            this.poi = ((GPoiPrivate)poi).clone();
        }
    }

    //===============================================================================
    //  GPOIBUILDER
    //===============================================================================
    @Override
    public GPoi getPoi()
    {
        // Label, name and location are required; until all three are set this returns null, while
        // address, external id and provider id may stay unset.
        if (null == poi.getLabel() || null == poi.getName() || null == poi.getLocation()) {
            return null;
        }
        return poi;
    }

    @Override
    public void setAddress(GAddress address)
    {
        poi.setAddress(address);
    }

    @Override
    public void setExternalId(String externalId)
    {
        poi.setExternalId(externalId);
    }

    @Override
    public void setLabel(String label)
    {
        poi.setLabel(label);
    }

    @Override
    public void setLocation(GLatLng latLng)
    {
        poi.setLocation(latLng);
    }

    @Override
    public void setName(String name)
    {
        poi.setName(name);
    }

    @Override
    public void setProviderId(String providerId)
    {
        poi.setProviderId(providerId);
    }

    private GPoiPrivate poi;
}
