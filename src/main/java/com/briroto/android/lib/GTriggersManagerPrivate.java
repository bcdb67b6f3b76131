package com.briroto.android.lib;

import com.briroto.android.api.GTriggersManager;

/**
 * Library-side view of the triggers manager.
 */
public interface GTriggersManagerPrivate extends GTriggersManager
{
}
