package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * Reads the device calendar and tells its listeners when it changes.
 */
public interface GCalendarManager extends GEventSink
{
}
