/*
 * Adds a name, an equality test and a copy to a latitude-longitude point.
 */
package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * A named location.
 */
public interface GPlace extends GLatLng
{
    String getName();

    boolean isEqual(GPlace place);

    GPlace clone();
}
