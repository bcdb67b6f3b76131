package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * Builds a new point of interest or a changed copy of one.
 */
public interface GPoiBuilder extends GCommon
{
    void setName(String name);

    void setLabel(String label);

    void setLocation(GLatLng location);

    void setAddress(GAddress address);

    void setExternalId(String externalId);

    void setProviderId(String providerId);

    /**
     * Returns the point of interest, or null while label, name or location is missing.
     */
    GPoi getPoi();
}
