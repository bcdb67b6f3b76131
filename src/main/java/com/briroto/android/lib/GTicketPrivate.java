/*
 * Extends the public GTicket with everything the library writes into a ticket, and is also a
 * GEventListener. Each ticket is tied to a GBrirotoPrivate and a GTicketParent, whose
 * inviteRemoved and orderChanged calls are how changes can be reported back to its holder. Several
 * getters carry a Raw suffix, for example getDurationRaw, getEtaRaw and isCompletedRaw. Properties
 * are keyed first by partner id and then by name, and merge takes a second ticket with fullMerge
 * and initialPoll flags.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;

/**
 * Library-side view of a ticket: the fields set from server data, its raw state, properties and
 * invites, and merging with a fresher copy.
 */
public interface GTicketPrivate extends GTicket, GEventListener
{
    GBrirotoPrivate getBriroto();
    /**
     * Briroto and parent are set in a single call, so through this interface a ticket cannot get a
     * parent without also getting a GBrirotoPrivate.
     */
    void setBriroto(GBrirotoPrivate briroto, GTicketParent parent);
    GTicketParent getParent();

    // Persistence and merging

    void encode(GPrimitive output, int flags);
    void decode(GPrimitive input);
    /**
     * This overload also takes the public GBriroto; the one-argument form takes only the input.
     */
    void decode(GPrimitive input, GBriroto briroto);
    /**
     * The briroto is passed here as an argument even though it can also be set on the ticket
     * through setBriroto.
     */
    void merge(GTicketPrivate ticket, GBrirotoPrivate briroto, boolean fullMerge, boolean initialPoll);
    String generateUri();

    // Identity and ownership

    void setId(String id);
    void setCode(String value);
    void setName(String name);
    void setMessage(String message);
    void setReference(String reference);
    String getSource();
    void setSource(String source);
    void setMine(boolean mine);
    boolean isStandalone();
    void setStandalone(boolean standalone);
    void setOwner(GAppProfile profile);
    String getProviderId();
    GPrimitive getProviderData();
    /**
     * Provider id and provider data are written together in this call, although each has its own
     * getter above.
     */
    void setOwnership(String providerId, GPrimitive providerData);
    long getPremiumInviteId();
    void setPremiumInviteId(long val);

    // Request tickets

    void setRequestTicket(GTicket ticket);
    void setRequestEndTime(long endTime);
    void setRequestNoReply(boolean noReply);
    void setRequestScenario(String scenario);

    // State and timing

    boolean setState(int state);
    boolean updateState(long time);
    boolean updateWatchingState();
    void setActive(boolean active);
    boolean isCompletedRaw();
    void setCompleted();
    boolean clear(boolean clearMessage, boolean clearDestination);
    boolean deleteTicket();
    void visibilityChanged();
    void setStartTime(long time);
    long getDurationRaw();
    void setDuration(long duration);
    void setExpireTime(long time, boolean privateCall);
    long getNext();
    void setNext(long next);

    // Destination, route and ETA

    void setDestination(GPlace destination);
    void setRoute(GTrack route);
    void setTravelMode(GTravelMode travelMode);
    void updateTravelMode(GTravelMode travelMode);
    long getEtaRaw();
    long getEtaTs();
    void setEtaTs(long ts);
    String getEtaType();
    void setEtaType(String etaType);
    /**
     * setEta writes a timestamp and an ETA in one call; updateEta also takes an int method, an int
     * type and a GTrack route.
     */
    void setEta(long ts, long eta);
    void updateEta(int method, long ts, long eta, int type, GTrack route);
    GRegion getXoaRegion();
    void setXoaRegion(GRegion value);

    // Properties

    GHashtable<Long, GHashtable<String, GDataRow>> getProperties();
    void setProperties(GHashtable<Long, GHashtable<String, GDataRow>> properties);
    GMap<String, GDataRow> getPartnerData(long partnerId);
    GDataRow getPropertyData(long partnerId, String name);
    void setPropertyData(GDataRow value);
    /**
     * Unlike setPropertyData, which takes a whole GDataRow, this setter takes a time, a partner
     * id, a name and a GPrimitive value.
     */
    void setProperty(long time, long partnerId, String name, GPrimitive value);
    void clearProperty(long partnerId, String name);

    // Invites

    boolean canAddInvite(GInvite invite);
    void addInviteCore(GInvite invite);
    void removeInvite(GInvite invite, boolean updateWatching);
    void removeAllInvites();
    GInvite findInviteByAddress(String address);
    GInvite findInviteByCode(String code);
    GInvite findInviteByType(int type);
}
