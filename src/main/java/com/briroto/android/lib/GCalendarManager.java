package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;

/**
 * Reads the device calendar and tells its listeners when it changes.
 */
public interface GCalendarManager extends GEventSink
{
    GArray<GCalendarEvent> getEvents();
    boolean isAuthorized();
    void requestAuthorization();
    void refresh();
}
