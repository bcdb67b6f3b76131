package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * Keeps the users known to the SDK and the tracking of their tickets.
 */
public interface GUserManager extends GEventSink
{
    /**
     * Returns the user of this device.
     */
    GUser getSelf();

    /**
     * Returns all known users.
     */
    GArray<GUser> getUsers();

    /**
     * Returns the users that share standalone tickets.
     */
    GArray<GUser> getStandaloneUsers();

    /**
     * Returns the user with the given id, creating it when it is not known yet.
     */
    GUser findOrCreateUserByUserId(String userId);

    /**
     * Returns the ticket viewed through the given invite code, or null.
     */
    GTicket findTicketByInviteCode(String inviteCode);

    /**
     * Starts polling the location of the given user.
     */
    void startTracking(GUser user);

    /**
     * Stops polling the location of the given user.
     */
    void stopTracking(GUser user);

    /**
     * Returns the users that are tracked.
     */
    Enumeration<GUser> getTracking();

    /**
     * Returns the tracking mode used for other users.
     */
    int getUserTrackingMode();
}
