package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;

/**
 * Watches the Briroto events for tickets that concern a handoff session.
 */
public interface GTicketDetector extends GEventListener
{
    void start();

    void stop();
}
