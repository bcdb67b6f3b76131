/*
 * Adds pausing, activity recognition and per-ticket navigation refresh to the public directions
 * manager.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirectionsManager;

/**
 * Library-side view of the directions manager.
 */
public interface GDirectionsManagerPrivate extends GDirectionsManager
{
    void setPaused(boolean paused);
    void enableActivityRecognition(boolean enable);
    /**
     * Takes the library-side GTicketPrivate, not the public GTicket.
     */
    void refreshNavigation(GTicketPrivate ticket);
}
