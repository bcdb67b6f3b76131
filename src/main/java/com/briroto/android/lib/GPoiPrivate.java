package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.GLatLng;

/**
 * Library-side view of a point of interest, as the POI builder and requests fill and read it.
 */
public interface GPoiPrivate extends GPoi
{
    GPoiPrivate clone();

    String getId();
    String getName();
    void setName(String name);
    String getLabel();
    void setLabel(String label);
    GLatLng getLocation();
    void setLocation(GLatLng latLng);
    void setAddress(GAddress address);
    void setExternalId(String externalId);
    void setProviderId(String providerId);
}
