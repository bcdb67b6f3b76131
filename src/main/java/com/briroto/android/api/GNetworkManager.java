package com.briroto.android.api;

/**
 * Reports the state of the connection to the servers.
 */
public interface GNetworkManager extends GEventSink
{
    /**
     * Tells whether the last requests failed for lack of network.
     */
    boolean isNetworkError();

    /**
     * Returns whether push messages can be received.
     */
    int getPushAvailability();
}
