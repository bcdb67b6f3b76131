package com.briroto.android.api;

/**
 * Keeps the cards of the user.
 */
public interface GCardManager extends GEventSink
{
    /**
     * Tells whether any card has an active ticket that is tracked.
     */
    boolean anyActiveTracked();
}
