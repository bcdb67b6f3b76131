package com.briroto.android.api;

/**
 * A trigger that fires at a given time.
 */
public interface GChronoTrigger extends GTrigger
{
    /**
     * Returns the time to fire at, in milliseconds since the epoch.
     */
    long getTime();
}
