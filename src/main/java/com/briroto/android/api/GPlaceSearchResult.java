package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * One place found by a place search.
 */
public interface GPlaceSearchResult extends GCommon
{
    String getName();

    String getAddress();

    GLatLng getLocation();

    GImage getIcon();

    String getUrl();

    GArray<String> getPhoneNumbers();

    /**
     * Returns the kind of each phone number, in the same order.
     */
    GArray<String> getPhoneNumberTypes();
}
