package com.briroto.android.lib;

import com.briroto.android.api.GTriggersManager;
import com.briroto.android.core.GProximityListener;

/**
 * Library-side view of the triggers manager; it hears the regions of its geo triggers.
 */
public interface GTriggersManagerPrivate extends GTriggersManager, GProximityListener
{
}
