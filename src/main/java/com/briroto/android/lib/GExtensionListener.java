package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Told by an extension when it becomes active or inactive.
 */
public interface GExtensionListener extends GCommon
{
    void activated(GExtension extension);

    void deactivated(GExtension extension);
}
