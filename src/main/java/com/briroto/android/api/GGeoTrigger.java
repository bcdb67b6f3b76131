package com.briroto.android.api;

import com.briroto.android.core.GRegion;

/**
 * A trigger that fires on entering or leaving a region.
 */
public interface GGeoTrigger extends GTrigger
{
    GRegion getRegion();

    /**
     * Returns the transition that fires the trigger: 1 on entering, 2 on leaving.
     */
    int getTransition();
}
