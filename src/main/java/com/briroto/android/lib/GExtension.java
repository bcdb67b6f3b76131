package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * An add-on module run by the extension manager. An active extension brands the invites.
 */
public interface GExtension extends GCommon
{
    String getName();
    String getBrand();

    void start(GBriroto briroto, GExtensionListener listener);
    void stop();
    void setActive(boolean active);
}
