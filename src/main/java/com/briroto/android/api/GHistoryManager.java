package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * Keeps the tickets of the self user, both active and past.
 */
public interface GHistoryManager extends GEventSink
{
    /**
     * Returns the tickets of the self user.
     */
    GArray<GTicket> getTickets();

    /**
     * Returns the ticket with the given id, or null.
     */
    GTicket findTicketByTicketId(String ticketId);

    /**
     * Returns the ticket that carries the given invite code, or null.
     */
    GTicket findTicketByInviteCode(String inviteCode);

    /**
     * Tells whether any ticket is active.
     */
    boolean anyActive();

    /**
     * Tells whether any ticket is active, optionally counting only visible ones.
     */
    boolean anyActive(boolean visibleOnly);

    /**
     * Tells whether anyone is watching one of the tickets.
     */
    boolean isSomeoneWatching();

    /**
     * Tells whether the ticket list has been synced with the server.
     */
    boolean isSynced();

    /**
     * Tells whether ticket events are fired before the first sync completes.
     */
    boolean arePreSyncEventsEnabled();

    /**
     * Refreshes the ticket list from the server.
     */
    void refresh();

    /**
     * Fires a ticket-added event for every ticket to the given listener only.
     */
    void simulateAddedEvents(GEventListener listener);

    /**
     * Sets the listener that decides which tickets expire on arrival.
     */
    void setXoAListener(GXoAListener listener);

    /**
     * Re-evaluates the expire-on-arrival monitoring of every ticket.
     */
    void triggerXoAUpdate();
}
