package com.briroto.android.lib;

import com.briroto.android.api.GDepartureTrigger;
import com.briroto.android.api.GPlace;

/**
 * Library-side view of a departure trigger.
 */
public interface GDepartureTriggerPrivate extends GDepartureTrigger
{
    void setLocation(GPlace loc);
}
