package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * In-memory cache of objects by id.
 */
public interface GMemoryCache extends GCommon
{
    void cache(String id, GCommon value);

    GCommon extract(String id);

    void remove(String id);

    void onLowMemory();
}
