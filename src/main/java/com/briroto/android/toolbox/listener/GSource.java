/*
 * Event source: listeners are added and removed here, and eventsOccurred delivers to them the same
 * five values a GListener receives.
 */
package com.briroto.android.toolbox.listener;

import com.briroto.android.core.GArray;

/**
 * Sends events to its listeners.
 */
public interface GSource
{
    boolean addListener(GListener listener);

    boolean removeListener(GListener listener);

    GArray<GListener> getListeners();

    void eventsOccurred(GSource source, int listener, int events, Object param1, Object param2);
}
