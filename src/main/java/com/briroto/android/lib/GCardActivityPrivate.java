/*
 * Holds a card's event list with two pieces of state. Synced state is kept with a latest-synced
 * event. Fetch state is kept as two flags, fetching now and fetch needed, so callers can check
 * them before asking for more.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.api.GEventSink;
import com.briroto.android.hal.GVector;

/**
 * The event feed of a card and its fetch state.
 */
public interface GCardActivityPrivate extends GEventSink
{
    void addEvents(GVector<GCardEvent> events);
    void clearEvents();
    GCardEvent getLatestSynched();
    void updateLatestSynced();
    void setSynced(boolean synced);

    boolean isFetching();
    void setFetching(boolean fetching);
    boolean needToFetch();
    void setNeedToFetch(boolean needToFetch);
}
