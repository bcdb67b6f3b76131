package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Fetches and caches the GeoJSON of defined routes by path.
 */
public interface GDefinedRouteStorage extends GCommon
{
    void start(GBrirotoPrivate briroto);
    void stop();

    void extract(DefinedRouteImpl route, String path);
    void invalidateCache(String path);
}
