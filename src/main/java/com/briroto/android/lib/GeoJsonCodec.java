package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * Converts between a GeoJSON FeatureCollection and a list of places plus one route.
 */
interface GeoJsonCodec
{
    void parseFeatures(GPrimitive primitive);

    GArray<GPlace> getPlaces();

    GArray<GLocation> getRoute();

    void setPlaces(GArray<GPlace> places);

    void setRoute(GArray<GLocation> route);

    GPrimitive toPrimitive();
}
