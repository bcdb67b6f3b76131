package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Runs the extensions and applies the brand of the active one.
 */
public interface GExtensionManager extends GCommon
{
    void start(GBriroto briroto);
    void stop();
    void setActive(boolean active);

    void add(GExtension extension);
    void enable(GExtension extension, boolean enable);
    GArray<GExtension> getExtensions();
    void setBrand(String brand);
}
