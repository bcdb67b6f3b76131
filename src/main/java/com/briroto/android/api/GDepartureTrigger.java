package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * A trigger that fires on departure from a place.
 */
public interface GDepartureTrigger extends GTrigger
{
    /**
     * Returns the departure detection settings.
     */
    GPrimitive getConfig();

    /**
     * Returns the place departed from.
     */
    GPlace getLocation();
}
