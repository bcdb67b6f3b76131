package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Receives the events of the event sinks it is registered with.
 */
public interface GEventListener extends GCommon
{
    /**
     * Called when events occur on a sink the listener is registered with.
     *
     * @param briroto   The Briroto instance the events belong to.
     * @param listener  The kind of sink that sent the events (ticket, platform, user...).
     * @param events    Bit mask of the events that occurred (see BrirotoEvents).
     * @param obj       The object the events are about.
     */
    void eventsOccurred(GBriroto briroto, int listener, int events, Object obj);
}
