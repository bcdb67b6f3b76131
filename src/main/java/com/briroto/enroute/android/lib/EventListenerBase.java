/*
 * Gives GEventListener an empty eventsOccurred, so a subclass overrides it only to act on events
 * it needs.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;

/**
 * Accepts and ignores every Briroto event.
 */
public class EventListenerBase implements GEventListener
{
    @Override
    public void eventsOccurred(final GBriroto briroto, final int type, final int detail, final Object extra)
    {
    }
}
