package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

import java.util.Enumeration;

/**
 * A location-sharing ticket: for a duration, the locations of its owner are shared with the
 * recipients of its invites. It also carries a destination, an ETA, a route and data properties
 * set by partners.
 */
public interface GTicket extends GEventSink
{
    /**
     * Returns the server id of the ticket, or null before it has been sent.
     */
    String getId();

    /**
     * Returns the invite code of the ticket.
     */
    String getCode();

    String getName();

    String getMessage();

    /**
     * Returns the application reference of the ticket.
     */
    String getReference();

    /**
     * Returns the state of the ticket.
     */
    int getState();

    boolean isActive();

    boolean isCompleted();

    /**
     * Tells whether this device shares the ticket.
     */
    boolean isMine();

    /**
     * Tells whether the ticket is shared by another device of the same user (the opposite of
     * isMine).
     */
    boolean isSibling();

    /**
     * Tells whether the self user views this ticket of another user.
     */
    boolean isWatching();

    /**
     * Tells whether anyone views the ticket.
     */
    boolean isSomeoneWatching();

    /**
     * Tells whether the location of the ticket is shown (its visibility is not hidden).
     */
    boolean isVisible();

    /**
     * Returns the visibility object (location and context), or null.
     */
    GPrimitive getVisibility();

    /**
     * Sets the visibility of the ticket.
     *
     * @param location one of the BrirotoConstants.TICKET_VISIBILITY_LOCATION_* values.
     * @param context  free text that goes with it, or null.
     * @return false if the ticket cannot be changed or nothing changed.
     */
    boolean setVisibility(String location, String context);

    /**
     * Returns the user the ticket belongs to.
     */
    GUser getUser();

    /**
     * Returns the application that owns the ticket, or null.
     */
    GAppProfile getOwner();

    /**
     * Returns the start time, in milliseconds since the epoch.
     */
    long getStartTime();

    /**
     * Returns the expiry time, in milliseconds since the epoch.
     */
    long getExpireTime();

    /**
     * Returns the duration, in milliseconds.
     */
    long getDuration();

    /**
     * Changes the duration, message and destination of the ticket.
     */
    boolean modify(long duration, String message, GPlace destination);

    /**
     * Lengthens the ticket.
     */
    boolean extend(long duration);

    /**
     * Ends the ticket now.
     */
    boolean expire();

    /**
     * Takes ownership of the ticket for this device.
     */
    boolean own();

    GPlace getDestination();

    /**
     * Returns the ETA, in milliseconds.
     */
    long getEta();

    /**
     * Sets the ETA reported for the ticket, in milliseconds.
     */
    void updateEta(long eta);

    /**
     * Returns the route to the destination, or null.
     */
    GTrack getRoute();

    /**
     * Sets the route to the destination.
     */
    void updateRoute(GTrack route);

    /**
     * Returns the track travelled so far, or null.
     */
    GTrack getTrack();

    GTravelMode getTravelMode();

    GArray<GInvite> getInvites();

    boolean addInvite(GInvite invite);

    boolean deleteInvite(GInvite invite);

    /**
     * Returns the ticket carried by a request invite, or null.
     */
    GTicket getRequestTicket();

    String getRequestScenario();

    boolean getRequestNoReply();

    /**
     * Returns the ids of the partners that set data properties on the ticket.
     */
    Enumeration<Long> getPartnerIds();

    /**
     * Returns the value of a data property, or null.
     */
    GPrimitive getProperty(long partnerId, String name);

    /**
     * Sets a data property and sends it to the server.
     */
    boolean appendData(long partnerId, String name, GPrimitive value);

    boolean isEqual(GCommon other);

    GTicket clone();
}
