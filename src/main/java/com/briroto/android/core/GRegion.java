package com.briroto.android.core;

/**
 * Circular region around a point, identified by its id.
 */
public interface GRegion extends GLatLng
{
    String getId();

    double getRadius();
}
