package com.briroto.android.hal;

import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GCalendarEvent;

/**
 * Platform source of calendar events. Changes are reported to the listener on the given handler.
 */
public interface GCalendarProvider
{
    GVector<GCalendarEvent> getEvents();

    boolean isAuthorized();

    void refresh();

    void requestAuthorization();

    void start(GCalendarListener listener, GHandler handler);

    void stop();
}
