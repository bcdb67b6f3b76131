package com.briroto.android.toolbox.listener;

/**
 * Receives the events of a GSource.
 */
public interface GListener
{
    void eventsOccurred(GSource source, int listener, int events, Object param1, Object param2);
}
