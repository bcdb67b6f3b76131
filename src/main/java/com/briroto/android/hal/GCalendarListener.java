package com.briroto.android.hal;

/**
 * Receives calendar changes and authorization changes from a GCalendarProvider.
 */
public interface GCalendarListener
{
    void authorizationChanged(boolean authorized);

    void calendarChanged(GCalendarProvider provider);
}
