/*
 * Started with the GBrirotoPrivate and stopped like the managers, this interface takes ticket and
 * invite changes, mostly as GTicketPrivate and GInvitePrivate. It also has a set of prepare
 * methods that each return one GPrimitive property. Every prepare method takes a long timestamp
 * first. prepareProperty is the general form, with partner id, name and value, while the others
 * take an ETA, a message, a place, a route or a travel mode.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Turns ticket and invite changes into server endpoints, and builds the ticket properties they
 * carry.
 */
public interface GTicketProtocol extends GCommon
{
    void start(GBrirotoPrivate briroto);
    void stop();

    // Tickets

    void updateTicket(GTicketPrivate ticket);
    /**
     * This overload takes the public GTicket with a message and a GPlace, whereas the one-argument
     * form takes a GTicketPrivate.
     */
    void updateTicket(GTicket cticket, String message, GPlace place);
    /**
     * Takes the ticket as a plain GTicket named provider, together with an int ETA type, the ETA
     * timestamp, the ETA itself, an int route type and a GTrack.
     */
    void updateTicketEta(GTicket provider, int etaType, long etaTs, long eta, int routeType, GTrack routeTrack);
    void updateTravelMode(GTicketPrivate ticket, GTravelMode travelMode);
    void appendData(GTicketPrivate ticket, long pid, String name, GPrimitive val);
    void appendCompleted(GTicketPrivate ticket);
    void setVisibility(GTicketPrivate ticket, GPrimitive resource);
    void refreshTicket(GTicketPrivate ticket, boolean force);
    /**
     * The two flags take the same shape as GTicketPrivate.clear, one for the message and one for
     * the destination.
     */
    void clearTicket(GTicket cticket, boolean message, boolean destination);
    void expireTicket(GTicketPrivate ticket);
    void deleteTicket(GTicket cticket);
    void ownTicket(GTicketPrivate ticket);
    void handoffTicket(GTicketPrivate ticket);

    // Invites

    void addInvite(GTicketPrivate ticket, GInvitePrivate invite);
    void updateInvite(GInvite invite);
    void deleteInvite(GTicketPrivate ticket, GInvitePrivate invite);
    /**
     * A force variant sits beside this one, and callers can read and set the last invite refresh
     * time from outside.
     */
    void refreshInvites();
    void refreshInvites(boolean force);
    long getLastInviteRefreshTime();
    void setLastInviteRefreshTime(long time);

    // Properties

    GPrimitive prepareProperty(long ts, long pid, String name, GPrimitive val);
    GPrimitive prepareEtaProperty(long ts, long etaTs, long eta);
    GPrimitive prepareMessageProperty(long ts, String message);
    GPrimitive preparePlaceProperty(long ts, GPlace place);
    GPrimitive prepareRouteProperty(long ts, GTrack track);
    GPrimitive prepareTravelModeProperty(long ts, GTravelMode travelMode);
}
