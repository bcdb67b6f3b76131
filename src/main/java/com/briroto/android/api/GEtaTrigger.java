package com.briroto.android.api;

/**
 * A trigger that fires when the ETA of a ticket crosses a threshold.
 */
public interface GEtaTrigger extends GTrigger
{
    /**
     * Returns the ticket whose ETA is watched.
     */
    GTicket getEtaTicket();

    /**
     * Returns the ETA threshold, in milliseconds.
     */
    long getThreshold();

    /**
     * Returns the transition that fires the trigger: 1 when the ETA falls below the threshold,
     * 2 when it rises above it.
     */
    int getTransition();
}
