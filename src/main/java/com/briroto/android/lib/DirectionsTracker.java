package com.briroto.android.lib;

import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * Contract for a tracker that follows directions for the tickets added to it. start() supplies the
 * Briroto instance it works with, and isRunning() reports whether it is active.
 */
interface DirectionsTracker extends GCommon
{
    /**
     * Start the directions tracker.
     */
    void start(GBrirotoPrivate briroto);

    /**
     * Stop the directions tracker.
     */
    void stop();

    /**
     * Returns whether tracker is running.
     */
    boolean isRunning();

    /**
     * Adds the specified ticket to the directions tracker.
     */
    void addTicket(GTicketPrivate ticket);

    /**
     * Removes the specified ticket from the directions tracker.
     */
    void removeTicket(GTicketPrivate ticket);

    /**
     * Set whether or not the directions tracker should pause itself.
     */
    void setPaused(boolean paused);

    /**
     * Updates the travel mode for the directions tracker.
     */
    void updateTravelMode(GTravelMode travelMode);

    /**
     * Returns the destination being tracked.
     */
    GLatLng getDestination();

    /**
     * Refreshes the tracked directions.
     */
    void refresh();
}
