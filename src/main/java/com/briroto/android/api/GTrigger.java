package com.briroto.android.api;

import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;

/**
 * A condition that, once met, fires an event and optionally sends a ticket.
 */
public interface GTrigger extends GPersistable
{
    /**
     * Returns the kind of the trigger.
     */
    int getType();

    String getId();

    String getName();

    /**
     * Tells whether the ticket is sent when the trigger fires.
     */
    boolean autoSend();

    /**
     * Returns the ticket to send when the trigger fires, or null.
     */
    GTicket getTicket();

    /**
     * Returns the times when the trigger may fire, or null for any time.
     */
    GTimeConstraint getTimeConstraint();

    /**
     * Restores the trigger from what encode wrote.
     */
    void decode(GPrimitive primitive);
}
