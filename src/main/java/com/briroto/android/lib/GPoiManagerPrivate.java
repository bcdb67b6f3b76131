package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Library-side POI manager hooks.
 */
public interface GPoiManagerPrivate extends GCommon
{
    void syncWithServer();
}
