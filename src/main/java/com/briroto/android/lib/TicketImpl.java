package com.briroto.android.lib;

import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GComparable;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class TicketImpl implements GTicketPrivate
{
    //-----------------------------------------------------
    // Overrides
    //-----------------------------------------------------

    @Override
    public boolean addInvite(GInvite invite)
    {
        // Verify we can add an invite
        if (isWatching() || !isMine() || (64 == m_state) || null == invite) {
            return false;
        }
        if (!canAddInvite(invite)) {
            return false;
        }

        // Add the invite to the ticket
        addInviteCore(invite);

        // Make sure briroto is there incase of detached ticket
        GBriroto briroto = m_briroto;
        if (null == briroto) {
            return true;
        }

        // Apply brand settings to invite
        invite.applyBrand(briroto.getBrand());

        // If we have a posted id, then we need to update the invite
        String id = getId();
        if (!Helpers.isEmpty(id)) {
            m_ticketProtocol.addInvite(Helpers.wrapThis(this), (GInvitePrivate)invite);
        }
        return true;
    }

    /**
     * No checks are made here. Callers decide what may be added: addInvite after canAddInvite,
     * merge and decode.
     */
    @Override
    public void addInviteCore(GInvite invite)
    {
        // Make sure invite is associated with this ticket
        ((GInvitePrivate)invite).setBriroto(m_briroto);

        // Add to collection
        m_invites.addElement(invite);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_eventSink.addListener(listener);
    }

    /**
     * partnerId must be non-negative and name non-empty. The value is stored before the event
     * fires, so listeners can already read it through getProperty.
     */
    @Override
    public boolean appendData(long partnerId, String name, GPrimitive value)
    {
        // Verify we can append data
        if (isWatching() || !isMine() || (64 == m_state) ||
            (partnerId < 0) || Helpers.isEmpty(name) || (null == value)) {
            return false;
        }

        // Save data locally
        int partType;
        // Attachments are not stored, and an earlier value under the same name is removed. The
        // event detail tells listeners which kind arrived.
        if (64 == value.type()) {
            // Attachments are not kept locally
            clearProperty(partnerId, name);
            partType = 8388608;
        }
        else {
            // Store non-attachment data locally
            setLocalProperty(partnerId, name, value);
            partType = 4194304;
        }

        // Make sure briroto is there incase of detached ticket
        GBriroto briroto = m_briroto;
        if (null == briroto) {
            return true;
        }

        // Fire event
        DataValueEntry entry = new DataValueEntry(briroto.getTime(), partnerId, name, value);
        GVector<GDataRow> values = new GVector();
        values.addElement(entry);
        DataEventImpl dataEvent = new DataEventImpl(Helpers.wrapThis(this), values);
        eventsOccurred(briroto, 4, partType, dataEvent);

        // If we have a posted id, then we need to append this value to the ticket
        String id = getId();
        if (!Helpers.isEmpty(id)) {
            m_ticketProtocol.appendData(Helpers.wrapThis(this), partnerId, name, value);
        }
        return true;
    }

    /**
     * Only invites of this ticket qualify, and states 5 and 6 are refused. States 7 and 9 are
     * dropped locally at once with a watching update. On a detached or unposted ticket any other
     * invite is dropped locally. A posted ticket asks the server, which needs the invite's code,
     * and the invite stays in the list here.
     */
    @Override
    public boolean deleteInvite(GInvite invite)
    {
        // Verify we can delete an invite
        if (isWatching() || !isMine() || (64 == m_state) || (null == invite) || !m_invites.contains(invite)) {
            return false;
        }

        // Invites in these states cannot be deleted
        int state = invite.getState();
        if ((5 == state) || (6 == state)) {
            return false;
        }

        // Invites in these states are removed right away and the watching state is updated
        if ((7 == state) || (9 == state)) {
            removeInvite(invite, true);
            return true;
        }

        // If the ticket is detached or not posted, then we can remove it now
        if ((null == m_briroto) || Helpers.isEmpty(m_id)) {
            removeInvite(invite, false);
            return true;
        }

        // The invite needs a code to be deleted on the server
        String code = invite.getCode();
        if (Helpers.isEmpty(code)) {
            return false;
        }

        // Request delete from server
        m_ticketProtocol.deleteInvite(Helpers.wrapThis(this), (GInvitePrivate)invite);
        return true;
    }

    /**
     * Only a posted, attached ticket can be deleted, and expiring ones are refused here.
     */
    @Override
    public boolean deleteTicket()
    {
        // Verify we can delete a ticket
        if (isWatching()) {
            return false;
        }

        // Make sure briroto is there incase of detached ticket
        GBriroto briroto = m_briroto;
        if (null == briroto) {
            return false;
        }

        // If ticket has not been posted, then we cannot delete
        String id = getId();
        if (Helpers.isEmpty(id)) {
            return false;
        }

        // Tickets in the expiring state cannot be deleted
        if (32 == m_state) {
            return false;
        }

        // Request delete from server
        m_ticketProtocol.deleteTicket(Helpers.wrapThis(this));
        return true;
    }

    @Override
    public void associateContext(long key, Object context)
    {
        m_eventSink.associateContext(key, context);
    }

    /**
     * Rejects invites already in this ticket or attached to a briroto. Types 4, 5, 9 and 10 are
     * limited to one each, and type 6 is unlimited. Types 8 and 11 share one slot, with 8 needing
     * an address and 11 a subtype. Any other type needs a non-empty address that no other invite
     * uses.
     */
    @Override
    public boolean canAddInvite(GInvite invite)
    {
        // By default we cannot add an invite that we already have
        if (m_invites.contains(invite)) {
            return false;
        }

        // By default we cannot add an invite that's already associated with a ticket
        GInvitePrivate inv = (GInvitePrivate)invite;
        if (null != inv.getBriroto()) {
            return false;
        }

        // Verify there is not a duplicate
        int type = invite.getType();
        switch (type)
        {
            case 4:
            case 5:
            case 9:
            case 10: {
                // For above invites, we only allow adding one
                GInvite existing = findInviteByType(invite.getType());
                if (null != existing) {
                    return false;
                }
                break;
            }

            case 6: {
                // We allow any number of these
                break;
            }

            case 8:
            case 11: {
                // Only one invite of either of these types is allowed
                GInvite existing = findInviteByType(11);
                if (null != existing) {
                    return false;
                }
                existing = findInviteByType(8);
                if (null != existing) {
                    return false;
                }
                if ((8 == type) && Helpers.isEmpty(invite.getAddress())) {
                    // Invite needs an address
                    return false;
                }
                if ((11 == type) && Helpers.isEmpty(invite.getSubtype())) {
                    // Invite needs a subtype
                    return false;
                }
                break;
            }

            default: {
                // Other invites need an address that is not already used
                String address = invite.getAddress();
                if (Helpers.isEmpty(address) || (null != findInviteByAddress(address))) {
                    return false;
                }
                break;
            }
        }

        return true;
    }

    /**
     * Clearing the destination also clears ETA and route through updateEta. That fires its own ETA
     * and route events, plus its server update, before the clear request and event below.
     */
    @Override
    public boolean clear(boolean clearMessage, boolean clearDestination)
    {
        // Verify we can clear this ticket
        if (isWatching() || !isMine() || (64 == m_state)) {
            return false;
        }

        // Clear proper elements
        int flags = 0;
        if (clearMessage) {
            m_message = null;
            flags |= 0x20;
        }
        if (clearDestination) {
            flags |= 0x40;
            setDestination(null);
            updateEta(0, 0, 0, 0, null);
        }

        // Make sure briroto is there incase of detached ticket
        GBrirotoPrivate briroto = m_briroto;
        if (null == briroto) {
            return true;
        }

        // Send updated information to server
        GTicket ticket = Helpers.wrapThis(this);
        String id = getId();
        if (!Helpers.isEmpty(id)) {
            m_ticketProtocol.clearTicket(ticket, clearMessage, clearDestination);
        }

        // Fire event
        if (0 != flags) {
            eventsOccurred(briroto, 4, flags, ticket);
            briroto.eventsOccurred(briroto, 1, 131072, ticket);
        }

        return true;
    }

    @Override
    public void clearContext(long key)
    {
        m_eventSink.clearContext(key);
    }

    @Override
    public void clearProperty(long partnerId, String name)
    {
        GHashtable<String, GDataRow> partnerData = m_properties.get(partnerId);
        if (null != partnerData) {
            partnerData.remove(name);
        }
    }

    @Override
    public void decode(GPrimitive input)
    {
        decode(input, null);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_eventSink.deriveContext(sink);
    }

    /**
     * Keys match decode. "cmpl" stores only the raw flag, not the time-derived completion, and
     * "dur" holds the raw duration rather than getDuration. id, code, ref, name and msg are
     * written only when non-empty.
     */
    @Override
    public void encode(GPrimitive output, int flags)
    {
        // Unique ID
        String id = getId();
        if (!Helpers.isEmpty(id)) {
            output.put(Helpers.staticString("id"), id);
        }

        // Ticket code
        String code = getCode();
        if (!Helpers.isEmpty(code)) {
            output.put(Helpers.staticString("code"), code);
        }

        // Optional reference
        String reference = getReference();
        if (!Helpers.isEmpty(reference)) {
            output.put(Helpers.staticString("ref"), reference);
        }

        // Optional friendly name
        String name = getName();
        if (!Helpers.isEmpty(name)) {
            output.put(Helpers.staticString("name"), name);
        }

        // Is this a standalone briroto?
        output.put(Helpers.staticString("stal"), isStandalone());

        // Start time, expiry time, duration, state
        output.put(Helpers.staticString("sts"), getStartTime());
        output.put(Helpers.staticString("ets"), getExpireTime());
        output.put(Helpers.staticString("dur"), m_duration);
        output.put(Helpers.staticString("st"), getState());
        output.put(Helpers.staticString("cmpl"), isCompletedRaw());
        output.put(Helpers.staticString("lets"), m_lastExpireTime);
        output.put(Helpers.staticString("piid"), m_premiumInviteId);

        // Optional text message
        String message = getMessage();
        if (!Helpers.isEmpty(message)) {
            output.put(Helpers.staticString("msg"), message);
        }

        // Destination
        if (null != m_destination) {
            GPersistable persistable = (GPersistable)m_destination;
            GPrimitive dest = new Primitive(2);
            persistable.encode(dest, flags);
            output.put(Helpers.staticString("dst"), dest);
        }

        // Invites
        int inviteCount = m_invites.length();
        if (inviteCount > 0) {
            GPrimitive invites = new Primitive(1);
            for (int ii = 0; ii < inviteCount; ++ii) {
                GPersistable persistable = m_invites.elementAt(ii);
                GPrimitive invite = new Primitive(2);
                persistable.encode(invite, flags);
                invites.put(invite);
            }
            output.put(Helpers.staticString("recs"), invites);
        }

        // ETA
        output.put(Helpers.staticString("eta"), getEtaRaw());
        output.put(Helpers.staticString("etaTs"), getEtaTs());

        // Route
        if (null != m_route) {
            GPrimitive route = new Primitive(2);
            ((GTrackPrivate)m_route).encode(route, flags);
            output.put(Helpers.staticString("route"), route);
        }

        // Owner
        if (null != m_owner) {
            GPrimitive persistable = new Primitive(2);
            m_owner.encode(persistable, flags);
            output.put(Helpers.staticString("owner"), persistable);
        }

        // Travel mode
        if (null != m_travelMode) {
            GPrimitive persistable = new Primitive(2);
            m_travelMode.encode(persistable, flags);
            output.put(Helpers.staticString("trMd"), persistable);
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int detail, Object extra)
    {
        m_eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, detail, extra);
    }

    @Override
    public boolean expire()
    {
        return modify(0, null, null);
    }

    /**
     * Adds to what remains rather than to the original duration, then applies the result through
     * modify, so the same state checks apply there. A non-positive amount is refused.
     */
    @Override
    public boolean extend(long seconds)
    {
        // Make sure we can modify this ticket
        if (isWatching() || (m_blockedStates & m_state) != 0 || (0 >= seconds)) {
            return false;
        }

        // Compute extended duration
        long duration = 0;
        // The ticket has not started yet, so only the configured duration grows.
        if (0 == m_startTime) {
            // If ticket has not started, we just add to the duration
            duration = m_duration;
        }
        else {
            // Use the initial duration if it matches otherwise recompute
            String id = getId();
            // With no id the remaining time is counted from now. For example, expire 600000, now
            // 400000 and 300 added gives modify(200300).
            if (null == id) {
                GBriroto briroto = m_briroto;
                if (null == briroto) {
                    return false;
                }
                duration = m_expireTime - briroto.getTime();
            }
            else {
                // A duration equal to expire minus start means nothing is pending, so the amount
                // is added to what remains. A different duration is an earlier request whose
                // expire time is not yet confirmed through a private setExpireTime, and the new
                // amount stacks on it.
                long initialDuration = (m_expireTime - m_startTime);
                if (m_duration == initialDuration) {
                    GBriroto briroto = m_briroto;
                    if (null == briroto) {
                        return false;
                    }
                    duration = (m_expireTime - briroto.getTime());
                }
                else {
                    duration = m_duration;
                }
            }
        }
        duration = duration + seconds;

        // Set any relevant fields and signal server if necessary
        return modify(duration, null, null);
    }

    @Override
    public GInvite findInviteByAddress(String address)
    {
        // Verify address
        if (Helpers.isEmpty(address)) {
            return null;
        }

        // Make sure invite address matches
        int count = m_invites.size();
        for (int ii = 0; ii < count; ++ii) {
            // Check ticket address
            GInvite invite = m_invites.elementAt(ii);
            String curAddress = invite.getAddress();
            if (!Helpers.isEmpty(curAddress) && address.equals(curAddress)) {
                return invite;
            }
        }
        return null;
    }

    @Override
    public GInvite findInviteByCode(String code)
    {
        // Verify code
        if (Helpers.isEmpty(code)) {
            return null;
        }

        // Make sure invite code matches
        int count = m_invites.size();
        for (int ii = 0; ii < count; ++ii) {
            // Check invite code
            GInvite invite = m_invites.elementAt(ii);
            String inviteCode = invite.getCode();
            if (!Helpers.isEmpty(inviteCode) && code.equals(inviteCode)) {
                return invite;
            }
        }
        return null;
    }

    @Override
    public GInvite findInviteByType(int type)
    {
        // Make sure invite type matches
        int count = m_invites.size();
        for (int ii = 0; ii < count; ++ii) {
            // Check invite type
            GInvite invite = m_invites.elementAt(ii);
            if (invite.getType() == type) {
                return invite;
            }
        }
        return null;
    }

    @Override
    public String generateUri()
    {
        return UrlGenerator.generateUri(Helpers.wrapThis(this), m_source);
    }

    @Override
    public String getCode()
    {
        return m_code;
    }

    @Override
    public Object getContext(long key)
    {
        return m_eventSink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_eventSink.getContextKeys();
    }

    @Override
    public GPlace getDestination()
    {
        return m_destination;
    }

    /**
     * Until both times are known this is the configured duration. Afterwards it is the span from
     * start to expire, which can differ from m_duration while a change is pending.
     */
    @Override
    public long getDuration()
    {
        if ((0 == m_startTime) || (0 == m_expireTime)) {
            // If ticket has not yet initialized, we just return the configured duration
            return m_duration;
        }
        else {
            // Return a calculated initial duration
            return (m_expireTime - m_startTime);
        }
    }

    @Override
    public long getDurationRaw()
    {
        return m_duration;
    }

    /**
     * Counts down from the stored value by the time elapsed since it was recorded. For example,
     * eta 600000 stored at 1000 and read at 61000 gives 540000. There is no clamp, so the value
     * goes negative once overdue. A zero ETA or a detached ticket returns the raw value.
     */
    @Override
    public long getEta()
    {
        // If we have an ETA, subtract the time since the update
        GBriroto briroto = m_briroto;
        if ((null != briroto) && (0 != m_eta)) {
            return (m_eta - ((briroto.getTime() - m_etaTs)));
        }
        // No briroto, return the raw ETA field
        return m_eta;
    }

    @Override
    public long getEtaRaw()
    {
        // Return the raw ETA
        return m_eta;
    }

    @Override
    public long getEtaTs()
    {
        return m_etaTs;
    }

    @Override
    public String getEtaType()
    {
        return m_etaType;
    }

    @Override
    public long getExpireTime()
    {
        return m_expireTime;
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return m_briroto;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public GArray<GInvite> getInvites()
    {
        return m_invites;
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_eventSink.getListeners();
    }

    @Override
    public String getMessage()
    {
        return m_message;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public long getNext()
    {
        return m_next;
    }

    @Override
    public GAppProfile getOwner()
    {
        return m_owner;
    }

    @Override
    public GTicketParent getParent()
    {
        return m_parent;
    }

    @Override
    public GMap<String, GDataRow> getPartnerData(long partnerId)
    {
        return m_properties.get(partnerId);
    }

    @Override
    public Enumeration<Long> getPartnerIds()
    {
        return m_properties.keys();
    }

    @Override
    public long getPremiumInviteId()
    {
        return m_premiumInviteId;
    }

    @Override
    public GHashtable<Long, GHashtable<String, GDataRow>> getProperties()
    {
        return m_properties;
    }

    @Override
    public GPrimitive getProperty(long partnerId, String name)
    {
        // Look up the property row
        GDataRow value = getPropertyData(partnerId, name);
        if (null == value) {
            return null;
        }

        return value.getValue();
    }

    @Override
    public GDataRow getPropertyData(long partnerId, String name)
    {
        // Look up the partner collection
        GHashtable<String, GDataRow> partnerData = m_properties.get(partnerId);
        if (null == partnerData) {
            return null;
        }

        GDataRow value = partnerData.get(name);
        return value;
    }

    @Override
    public GPrimitive getProviderData()
    {
        return m_providerData;
    }

    @Override
    public String getProviderId()
    {
        return m_providerId;
    }

    @Override
    public String getReference()
    {
        return m_reference;
    }

    @Override
    public boolean getRequestNoReply()
    {
        return m_requestNoReply;
    }

    @Override
    public String getRequestScenario()
    {
        return m_requestScenario;
    }

    @Override
    public GTicket getRequestTicket()
    {
        return m_requestTicket;
    }

    @Override
    public GTrack getRoute()
    {
        return m_route;
    }

    @Override
    public String getSource()
    {
        return m_source;
    }

    @Override
    public long getStartTime()
    {
        return m_startTime;
    }

    @Override
    public int getState()
    {
        return m_state;
    }

    @Override
    public GTrack getTrack()
    {
        return m_track;
    }

    @Override
    public GTravelMode getTravelMode()
    {
        return m_travelMode;
    }

    /**
     * Under the history manager the ticket belongs to the user manager's self. Otherwise the
     * parent itself is the user.
     */
    @Override
    public GUser getUser()
    {
        // Make sure briroto is there incase of detached ticket
        GBriroto briroto = m_briroto;
        if (null == briroto) {
            return null;
        }

        // Return user based on place in hierarchy
        return (briroto.getHistoryManager() == m_parent)? m_briroto.getUserManager().getSelf() : (GUser)m_parent;
    }

    /**
     * Stored as a local property of partner 0 under "visibility". A clone is returned so callers
     * cannot change the stored value.
     */
    @Override
    public GPrimitive getVisibility()
    {
        // Visibility is stored locally as a property, empty partner ID with a known key
        GPrimitive visPrimitive = getProperty(0, Helpers.staticString("visibility"));
        if (null != visPrimitive) {
            return visPrimitive.clone();
        }

        return null;
    }

    @Override
    public GRegion getXoaRegion()
    {
        return m_xoaRegion;
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_eventSink.hasContext(key);
    }

    /**
     * Active means the state is adding or active (0x12 = 2|16) and the ticket is ours.
     */
    @Override
    public boolean isActive()
    {
        // We consider ourselves active if we are adding or active
        return (0 != (m_state & 0x12)) && m_mine;
    }

    /**
     * Besides the stored flag, an expired ticket counts as complete once its expire time is more
     * than 120000 behind, even if the completion timer has not fired. isCompletedRaw and encode
     * see only the flag.
     */
    @Override
    public boolean isCompleted()
    {
        if (m_completed) {
            return true;
        }

        // Expired tickets are complete two minutes after expiring
        return (64 == m_state) && ((m_expireTime + 120000L) < getTime());
    }

    @Override
    public boolean isCompletedRaw()
    {
        return m_completed;
    }

    /**
     * Compares only message, destination and invites; ids, times and state are ignored. Both
     * invite lists must have the same count, and each invite needs an equal one somewhere in the
     * other list, in any order.
     */
    @Override
    public boolean isEqual(GCommon obj)
    {
        TicketImpl other = (TicketImpl)obj;
        if (null == other) {
            return false;
        }

        if (Helpers.wrapThis(this) == obj) {
            return true;
        }

        // Ticket message
        if (!Helpers.safeEquals(m_message, other.m_message)) {
            return false;
        }

        // Compare destination
        if ((null == m_destination) && (null != other.m_destination)) {
            return false;
        }
        if ((null != m_destination) && (null == other.m_destination)) {
            return false;
        }
        if ((null != m_destination) && !m_destination.isEqual(other.m_destination)) {
            return false;
        }

        // Compare invites
        int count = m_invites.size();
        if (count != other.m_invites.size()) {
            return false;
        }
        for (int ii = 0; ii < count; ++ii) {
            GInvite invite = m_invites.elementAt(ii);
            boolean found = false;
            for (int jj = 0; jj < count; ++jj) {
                GInvite otherInvite = other.m_invites.elementAt(jj);
                if (invite.isEqual(otherInvite)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isMine()
    {
        return m_mine;
    }

    @Override
    public boolean isSibling()
    {
        return !m_mine;
    }

    /**
     * Computed fresh from m_watchUntil rather than from the stored flag, with 0 as the time when
     * no corrected time is cached.
     */
    @Override
    public boolean isSomeoneWatching()
    {
        // Check the status of the ticket watching flag
        long time = (null != m_correctedTime)? m_correctedTime.getTime() : 0;
        return time < m_watchUntil;
    }

    @Override
    public boolean isStandalone()
    {
        return m_standalone;
    }

    /**
     * Only an explicit hidden location hides a ticket. Cloaked, visible or no setting all count as
     * visible.
     */
    @Override
    public boolean isVisible()
    {
        // By default all tickets are assumed visible
        GPrimitive visPrimitive = getVisibility();
        if (null == visPrimitive) {
            return true;
        }

        // Only ticket with visibility explicitly specified as Hidden are considered non-visible
        String visibilityValue = visPrimitive.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_LOCATION());
        if (Helpers.safeEquals(visibilityValue, BrirotoConstants.TICKET_VISIBILITY_LOCATION_HIDDEN())) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isWatching()
    {
        return m_watching;
    }

    /**
     * The reference is dropped first so that a timer started from updateState does not try to
     * cancel the runnable now running. A premature fire is only logged, because updateState
     * compares the times itself.
     */
    protected void onExpireTimer()
    {
        m_expireTimer = null;
        GBrirotoPrivate briroto = m_briroto;
        if (null != briroto) {
            // Update state and start a new timer if necessary
            long time = briroto.getCorrectedTime().getTime();
            if (time < m_expireTime) {
                Debug.log(4, "[Ticket.completeExpireTimer] Timer has fired prematurely");
            }
            updateState(time);
        }
    }

    /**
     * Takes state from another ticket instance. Ownership and expire time are always compared, and
     * invites only with fullMerge. Message, destination, owner, travel mode, visibility,
     * completion and properties are compared only on initialPoll. A detached ticket ignores the
     * merge.
     */
    @Override
    public void merge(GTicketPrivate ticket, GBrirotoPrivate briroto, boolean fullMerge, boolean initialPoll)
    {
        // Make sure briroto is there incase of detached ticket
        if (null == m_briroto) {
            return;
        }

        // Update ticket ownership
        int fullEvents = 0;
        boolean mine = ticket.isMine();
        if (mine != isMine()) {
            setMine(mine);
            fullEvents |= 16777216;
        }

        // Update expire times
        long expireTime = ticket.getExpireTime();
        if (expireTime != getExpireTime()) {
            setExpireTime(expireTime, true);
            fullEvents |= 0x10;
        }

        // Update invite collection
        if (fullMerge) {
            // Build a collection of our invites
            GHashtable<String, GInvite> currentInvites = new GHashtable();
            int currentCount = m_invites.size();
            // Invites are matched by code. Invites without a code are left untouched and are never
            // removed by a merge.
            for (int ii = 0; ii < currentCount; ++ii) {
                GInvite invite = m_invites.elementAt(ii);
                String code = invite.getCode();
                if (!Helpers.isEmpty(code)) {
                    currentInvites.put(code, invite);
                }
            }

            // Add any invites we're missing
            GArray<GInvite> invites = ticket.getInvites();
            int inviteCount = invites.length();
            // Incoming invites without a code are skipped. Matched ones are taken out of the map,
            // so whatever remains afterwards exists only locally.
            for (int ii = 0; ii < inviteCount; ++ii) {
                GInvitePrivate invite = (GInvitePrivate)invites.at(ii);
                String code = invite.getCode();
                if (!Helpers.isEmpty(code)) {
                    GInvitePrivate existing = (GInvitePrivate)currentInvites.get(code);
                    if (null == existing) {
                        addInviteCore(invite);
                    }
                    else {
                        existing.merge(briroto, invite);
                        currentInvites.remove(code);
                    }
                }
            }

            // Delete anything that wasn't in the new list
            Enumeration<String> codes = currentInvites.keys();
            while (codes.hasMoreElements()) {
                String key = codes.nextElement();
                GInvite invite = currentInvites.get(key);
                // Removed without a per-invite watching update; a single updateWatchingState
                // follows.
                removeInvite(invite, false);
            }

            // Update watching state
            updateWatchingState();
            fullEvents |= 0x4000;
        }

        // Check other fields
        if (initialPoll) {
            // Update message
            String message = ticket.getMessage();
            if (!Helpers.safeEquals(m_message, message)) {
                m_message = message;
                fullEvents |= 0x20;
            }

            // Update destination
            GPlace destination = ticket.getDestination();
            // A null incoming destination clears ours. Travel mode below differs: a null incoming
            // value keeps the current one.
            if (null == destination) {
                // If we have no destination in the merge ticket but have one in this ticket
                // This means the destination has been cleared. Update and set the flag
                if (null != m_destination) {
                    m_destination = destination;
                    fullEvents |= 0x40;
                }
            }
            else if (null != m_destination) {
                // Both tickets have a destination, compare them and if theres a difference
                // Update our destination with the merge ticket's and set the flag.
                if (!destination.isEqual(m_destination)) {
                    m_destination = destination;
                    fullEvents |= 0x40;
                }
            }
            else {
                // This ticket has no destination, but the one we received in the merge does
                // Update our with the merge ticket's and set the flag.
                m_destination = destination;
                fullEvents |= 0x40;
            }

            // Update owner
            GAppProfile owner = ticket.getOwner();
            if (null == owner) {
                if (null != m_owner) {
                    setOwner(owner);
                    fullEvents |= 0x1000000;
                }
            }
            else if (null != m_owner) {
                if (!owner.isEqual(m_owner)) {
                    setOwner(owner);
                    fullEvents |= 0x1000000;
                }
            }
            else {
                setOwner(owner);
                fullEvents |= 0x1000000;
            }

            // Update travel mode
            GTravelMode travelMode = ticket.getTravelMode();
            // A null incoming travel mode keeps ours.
            if (null != travelMode) {
                if (null != m_travelMode) {
                    if (!travelMode.isEqual(m_travelMode)) {
                        setTravelMode(travelMode);
                        fullEvents |= 0x400;
                    }
                }
                else {
                    setTravelMode(travelMode);
                    fullEvents |= 0x400;
                }
            }

            // Flag a visibility change
            GComparable currentVis = getVisibility();
            // Must be read before m_properties is replaced below, because visibility is stored as
            // a property and would otherwise already match.
            GComparable mergeVis = ticket.getVisibility();
            if (((null != currentVis) && !currentVis.isEqual(mergeVis)) ||
                ((null != mergeVis) && !mergeVis.isEqual(currentVis)))
            {
                fullEvents |= 8;
            }

            // Update complete status
            boolean receivedCompleted  = ticket.isCompletedRaw();
            // Completion only moves from false to true; a merge never clears it.
            if (!m_completed && (receivedCompleted != m_completed)) {
                // Only check if we're going from false to true
                setCompleted();
            }

            // Check properties
            GVector<GDataRow> values = new GVector();
            GVector<GDataRow> attachments = new GVector();
            // The diff has to run against our current table before m_properties is replaced with
            // the incoming one.
            for (Enumeration<Long> idEnum = ticket.getPartnerIds(); idEnum.hasMoreElements(); )
            {
                // Get the current partner data
                long partnerId = idEnum.nextElement();
                GMap<String, GDataRow> partnerData = ticket.getPartnerData(partnerId);
                if (null == partnerData) {
                    continue;
                }

                // For any changed fields from this partner, add to a local value list
                for (Enumeration<String> nameEnum = partnerData.keys(); nameEnum.hasMoreElements(); )
                {
                    // Extract property from new ticket
                    String name = nameEnum.nextElement();
                    GDataRow seNameEntry = partnerData.get(name);

                    // See if there's a difference between the merge ticket and the current ticket
                    GDataRow ourValue = getPropertyData(partnerId, name);
                    // Only new or changed rows from the incoming ticket are reported. Rows that
                    // exist only locally disappear with the replacement without any event.
                    if ((null == ourValue) || !(ourValue.getValue().isEqual(seNameEntry.getValue()))) {
                        // If this value differs from ours, add it to the proper list
                        int type = seNameEntry.getValue().type();
                        if (64 == type) {
                            attachments.addElement(seNameEntry);
                        }
                        else {
                            values.addElement(seNameEntry);
                        }
                    }
                }
            }

            // Set properties
            m_properties = ticket.getProperties();

            // Fire any necessary data events
            GTicket extra = Helpers.wrapThis(this);
            if (0 != values.length()) {
                DataEventImpl dataEvent = new DataEventImpl(extra, values);
                // Attachments and other data rows go out in separate events, with the same details
                // appendData uses.
                eventsOccurred(m_briroto, 4, 4194304, dataEvent);
            }
            if (0 != attachments.length()) {
                DataEventImpl dataEvent = new DataEventImpl(extra, attachments);
                eventsOccurred(m_briroto, 4, 8388608, dataEvent);
            }
        }

        // Finally fire any events at the ticket level
        if (0 != fullEvents) {
            GTicket extra = Helpers.wrapThis(this);
            eventsOccurred(m_briroto, 4, fullEvents, extra);
            GBrirotoPrivate brirotoPvt = m_briroto;
            if (null != brirotoPvt) {
                brirotoPvt.eventsOccurred(brirotoPvt, 1, 131072, extra);
            }
        }
    }

    /**
     * A duration of -1 leaves the duration alone, 0 expires the ticket, and any other negative
     * value is refused before anything changes. An empty message and a null destination also mean
     * unchanged, so clear() is the only way to remove them.
     */
    @Override
    public boolean modify(long duration, String message, com.briroto.android.api.GPlace destination)
    {
        // Make sure we can modify this ticket
        if (isWatching() || (m_blockedStates & m_state) != 0) {
            return false;
        }

        // Update any relevant fields
        int events = 0;
        if (-1 != duration) {
            if (0 > duration) {
                return false;
            }
            m_duration = duration;
            events |= 16;
        }

        // Update message
        if (!Helpers.isEmpty(message)) {
            m_message = message;
            events |= 0x20;
        }

        // Update destination
        if (null != destination) {
            setDestination(destination);
            events |= 0x40;
        }

        // Make sure briroto is there incase of detached ticket
        GBrirotoPrivate briroto = m_briroto;
        if (null == briroto) {
            return true;
        }

        // Update expiry if the duration has been changed
        GTicketPrivate ticket = Helpers.wrapThis(this);
        if (-1 != duration) {
            // Log truncation when expiring
            if (0 == duration) {
                logTruncatedEvent(ticket);
            }

            // Update expiry time based on updated duration
            m_duration = Math.min(m_duration, briroto.getConfig().getMaximumTicketDuration());
            // The clamp applies only when attached, since the limit comes from the briroto config.
            // Only the requested expire time (now plus duration) is set here; m_expireTime is left
            // as it was.
            long time = briroto.getTime();
            setExpireTime(time + m_duration, false);
        }

        // For ETA mode 2, reset any ETA type and data when the destination changes
        if ((null != destination) && (2 == briroto.getEtaMode())) {
            // Set ETA field
            events |= 0x300;
            // 0x300 carries both the ETA bit (256) and the route bit (0x200) that updateEta uses.
            // setEta and setRoute only assign and fire nothing themselves.
            setEta(0, 0);
            setEtaType(null);
            setRoute(null);
        }

        // Send the changes to the server if this ticket has been posted
        String id = getId();
        if (!Helpers.isEmpty(id)) {
            if (0 == duration) {
                m_ticketProtocol.expireTicket(ticket);
            }
            else if (-1 != duration) {
                m_ticketProtocol.updateTicket(ticket);
            }
            // Runs for every posted modify, after any expire or duration request, so message and
            // destination changes reach the server even when the duration is unchanged.
            m_ticketProtocol.updateTicket(ticket, message, destination);
        }

        // Fire using the latest ticket data
        if (0 != events) {
            // Fire event
            eventsOccurred(briroto, 4, events, ticket);
            briroto.eventsOccurred(briroto, 1, 131072, ticket);
        }

        return true;
    }

    /**
     * Only for someone else's posted, attached ticket while it is adding or active. The change of
     * ownership itself is left to the server request.
     */
    @Override
    public boolean own()
    {
        // Make sure we can modify this ticket
        if (isWatching() || isMine() || (null == m_briroto) || Helpers.isEmpty(m_id) || ((m_state & 0x12) == 0)) {
            return false;
        }

        // Signal server
        m_ticketProtocol.ownTicket(Helpers.wrapThis(this));
        return true;
    }

    @Override
    public void removeAllInvites()
    {
        // Remove from the collection
        int count = m_invites.size();
        // Removes from the end and re-reads the size, since each removal shrinks m_invites.
        while (count > 0) {
            GInvite invite = m_invites.elementAt(count - 1);
            removeInvite(invite, false);
            count = m_invites.size();
        }
    }

    /**
     * The invite loses its briroto before removal, which canAddInvite checks when it is added
     * again. The watching event fires only when requested, when the flag flipped, and when the
     * ticket is attached.
     */
    @Override
    public void removeInvite(GInvite invite, boolean updateWatching)
    {
        // Remove from collection
        ((GInvitePrivate)invite).setBriroto(null);
        m_invites.removeElement(invite);

        // Let parent know to remove invite from active list
        if (null != m_parent) {
            m_parent.inviteRemoved(Helpers.wrapThis(this), invite);
        }

        // Update watch status and fire an event if the state has changed
        if (updateWatching && updateWatchingState() && (null != m_briroto)) {
            eventsOccurred(m_briroto, 4, 16384, Helpers.wrapThis(this));
        }
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_eventSink.removeListener(listener);
    }

    /**
     * Needs an attached briroto. Watched tickets skip the expire timer but still get the
     * completion timer.
     */
    @Override
    public void setActive(boolean active)
    {
        if (active) {
            long time = m_briroto.getTime();
            if (!m_watching) {
                updateTimers(active, updateState(time));
            }
            startCompletionTimer(false, time);
        }
        else {
            if (!m_watching) {
                updateTimers(active, false);
            }
            cancelCompletionTimer(m_briroto);
        }
    }

    @Override
    public void setCode(String value)
    {
        m_code = value;
    }

    /**
     * Runs once, and later calls return immediately. The flag is set even when detached, but the
     * event, save and timer cancel need a briroto.
     */
    @Override
    public void setCompleted()
    {
        if (m_completed) {
            return;
        }

        m_completed = true;

        // Complete any additional processing
        GBrirotoPrivate briroto = m_briroto;
        if (null == briroto) {
            return;
        }

        cancelCompletionTimer(briroto);
        fireEvent(67108864);
        save();
        Debug.log(1, "[Ticket.setCompleted] Ticket completed: " + Helpers.safeStr(m_id));
    }

    @Override
    public void setDestination(com.briroto.android.api.GPlace destination)
    {
        m_destination = destination;
    }

    /**
     * -1 means no change, and other negatives become 0.
     */
    @Override
    public void setDuration(long duration)
    {
        if (-1 == duration) {
            return;
        }
        // Clip to a positive duration only
        if (0 > duration) {
            duration = 0;
        }
        m_duration = duration;
    }

    @Override
    public void setEta(long ts, long eta)
    {
        m_eta = eta;
        m_etaTs = ts;
    }

    @Override
    public void setEtaTs(long ts)
    {
        m_etaTs = ts;
    }

    @Override
    public void setEtaType(String etaType)
    {
        m_etaType = etaType;
    }

    /**
     * With privateCall true the time is confirmed. It sets m_expireTime, recomputes the duration
     * from the start time, and asks the parent to reorder. With privateCall false only
     * m_lastExpireTime records the requested time, which updateState and startExpireTimer weigh
     * against the confirmed one.
     */
    @Override
    public void setExpireTime(long time, boolean privateCall)
    {
        // Remember if expiration time has changed
        boolean etaChanged = (m_lastExpireTime != time);

        // Set last expire time
        m_lastExpireTime = time;

        // Set expire time and duration if requested
        if (privateCall) {
            m_expireTime = time;
            if (0 != m_startTime) {
                m_duration = (m_expireTime - m_startTime);
            }
        }

        // Do any extra processing if we're associated with a briroto
        GBrirotoPrivate briroto = m_briroto;
        if (null == briroto) {
            return;
        }

        // Notify parent that this ticket has changed
        if ((null != m_parent) && privateCall) {
            m_parent.orderChanged();
        }

        // Only update state if we're not watching
        if (!m_watching) {
            long currentTime = briroto.getTime();
            boolean finalize = updateState(currentTime);
            // setState already arms or cancels the timer when the state changes. This covers a new
            // expire time that leaves the state adding, active or expiring (0x32 = 2|16|32), where
            // the old timer would fire at the wrong moment.
            if (etaChanged && !finalize && (0 != (m_state & 0x32))) {
                // Make sure a timer is set when the ticket end time is changed
                // but the state itself has not changed
                startExpireTimer(currentTime);
            }
        }
    }

    /**
     * Passing null detaches the ticket. Timers are cancelled on the old briroto, which still owns
     * the handler, and the cached protocol is dropped. Invites always follow the ticket's briroto,
     * including null.
     */
    @Override
    public void setBriroto(GBrirotoPrivate briroto, GTicketParent parent)
    {
        // Set new briroto
        GBrirotoPrivate old = m_briroto;
        m_briroto = briroto;
        m_parent = parent;

        // Set briroto relationship
        int count = m_invites.size();
        for (int ii = 0; ii < count; ++ii) {
            // Pass along new briroto
            GInvitePrivate invite = (GInvitePrivate)m_invites.elementAt(ii);
            invite.setBriroto(m_briroto);
        }

        // Do any extra processing if we're associated with a briroto
        GBriroto brirotoPub = m_briroto;
        if (null == brirotoPub) {
            // Make sure we cancel our timer if we get detached
            if (null != old) {
                cancelExpireTimer(old);
                cancelCompletionTimer(old);
            }

            // Tear down cached data
            m_ticketProtocol = null;
            return;
        }

        // If ticket is watching, updating timers and state is irrelevant
        if (!m_watching) {
            // A ticket still being added (state bit 2) keeps its state instead of deriving it from
            // the clock.
            if (0 == (m_state & 2)) {
                updateState(brirotoPub.getTime());
            }

            // Cache the view window from the data rate calculator
            m_viewWindow = briroto.getDataRateCalculator().getPostRate();

            // Cache these for later
            m_correctedTime = briroto.getCorrectedTime();
            // Watched tickets keep the default view window and cache neither the corrected time
            // nor the protocol.
            m_ticketProtocol = briroto.getTicketProtocol();
        }

        // Attach cache to owner icon in case it needs to load
        if (null != m_owner) {
            attachOwnerIcon();
        }
    }

    @Override
    public void setId(String id)
    {
        m_id = id;
    }

    @Override
    public void setMessage(String message)
    {
        m_message = message;
    }

    @Override
    public void setMine(boolean mine)
    {
        m_mine = mine;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public void setNext(long next)
    {
        m_next = next;
    }

    @Override
    public void setOwner(GAppProfile profile)
    {
        // Make sure we have all we need to perform operation
        m_owner = profile;
        GBrirotoPrivate briroto = m_briroto;
        if ((null != briroto) && (null != profile)) {
            // Attach cache to owner icon in case it needs to load
            attachOwnerIcon();
        }
    }

    /**
     * Both values are stored even on an unposted ticket. The handoff request goes out only once
     * the ticket is posted and attached.
     */
    @Override
    public void setOwnership(String providerId, GPrimitive providerData)
    {
        // Don't allow bad providers or empty data
        if ((null == providerId) || (null == providerData)) {
            return;
        }

        // Store provider data
        m_providerId = providerId;
        m_providerData = providerData;

        // Handoff this ticket if posted
        String id = getId();
        if ((null != id) && (null != m_briroto)) {
            m_ticketProtocol.handoffTicket(Helpers.wrapThis(this));
        }
    }

    @Override
    public void setPremiumInviteId(long val)
    {
        m_premiumInviteId = val;
    }

    @Override
    public void setProperties(GHashtable<Long, GHashtable<String, GDataRow>> properties)
    {
        m_properties = properties;
    }

    @Override
    public void setProperty(long time, long partnerId, String name, GPrimitive value)
    {
        setPropertyData(new DataValueEntry(time, partnerId, name, value));
    }

    /**
     * The per-partner table is created on first use, and a row with the same name is replaced.
     */
    @Override
    public void setPropertyData(GDataRow value)
    {
        // Look up the partner collection in the table; create it if none exists
        long partnerId = value.getPartnerId();
        GHashtable<String, GDataRow> partnerData = m_properties.get(partnerId);
        if (null == partnerData) {
            partnerData = new GHashtable();
            m_properties.put(partnerId, partnerData);
        }

        // Now set the value
        partnerData.put(value.getName(), value);
    }

    @Override
    public void setReference(String reference)
    {
        m_reference = reference;
    }

    /**
     * The request setters apply only to a fresh ticket: detached, with no id and no code. The
     * expire time is set directly, bypassing setExpireTime, so m_lastExpireTime and the duration
     * stay as they are.
     */
    @Override
    public void setRequestEndTime(long endTime)
    {
        if ((null == m_briroto) && Helpers.isEmpty(m_id) && Helpers.isEmpty(m_code)) {
            m_expireTime = endTime;
        }
    }

    @Override
    public void setRequestNoReply(boolean noReply)
    {
        if ((null == m_briroto) && Helpers.isEmpty(m_id) && Helpers.isEmpty(m_code)) {
            m_requestNoReply = noReply;
        }
    }

    @Override
    public void setRequestScenario(String scenario)
    {
        if ((null == m_briroto) && Helpers.isEmpty(m_id) && Helpers.isEmpty(m_code)) {
            m_requestScenario = scenario;
        }
    }

    @Override
    public void setRequestTicket(GTicket ticket)
    {
        m_requestTicket = ticket;
    }

    @Override
    public void setRoute(GTrack route)
    {
        m_route = route;
    }

    @Override
    public void setSource(String source)
    {
        m_source = source;
    }

    @Override
    public void setStandalone(boolean standalone)
    {
        m_standalone = standalone;
    }

    /**
     * Recomputes the duration when an expire time is known.
     */
    @Override
    public void setStartTime(long time)
    {
        // Set start times and duration
        m_startTime = time;
        if (0 != m_expireTime) {
            m_duration = (m_expireTime - m_startTime);
        }
    }

    /**
     * Refuses only transitions out of three states. Expiring may go only to expired or deleting,
     * expired only to deleting, and deleting only to deleted; other states take any value. The
     * masks exclude the current state, so setting one of those three again also returns false.
     * Returns true only for an actual change.
     */
    @Override
    public boolean setState(int state)
    {
        // Allow state changes based on current state
        boolean result = (m_state != state);
        switch (m_state)
        {
            case 32: {
                // Only allow an expiring ticket to go to expired or deleting
                if (0 == (state & 0xc0)) {
                    return false;
                }
                break;
            }

            case 64: {
                // Only allow an expired ticket to go to deleting
                if (0 == (state & 0x80)) {
                    return false;
                }
                break;
            }

            case 128: {
                // Only allow a deleting ticket to go to deleted
                if (0 == (state & 0x100)) {
                    return false;
                }
                break;
            }
        }

        // If detached or the state has not changed, just return
        m_state = state;
        GBrirotoPrivate briroto = m_briroto;
        // The new state is stored even when detached, but timers, events and saving need an
        // attached briroto.
        if ((null == briroto) || !result) {
            return result;
        }

        Debug.log(1, "[Ticket.setState] New state: " + Helpers.toString(m_state));
        long time = briroto.getTime();
        // Expiry reorders the parent on a later handler pass and flushes pending locations of our
        // own ticket. It then fires the expired event and starts the completion countdown with
        // initiate set.
        if (64 == state) {
            // Let the parent re-evaluate the ticket order
            postOrderChanged();

            // If we're expiring our own ticket, then post any pending locations
            if (!m_watching) {
                GServerPost serverPost = briroto.getServerPost();
                if (serverPost.haveLocationsToPost() && briroto.okToPost()) {
                    serverPost.doPost();
                }
            }

            // Send an event that we have expired
            fireEvent(2);
            startCompletionTimer(true, time);
            save();
            Debug.log(1, "[Ticket.setState] Ticket expired: " + Helpers.safeStr(m_id));
        }
        else if (32 == state) {
            postOrderChanged();
        }

        if (!m_watching) {
            // Adding or active (0x12) arms the expire timer, while entering expiring or any later
            // state cancels it here. Watched tickets run no expire timer.
            if (0 != (state & 0x12)) {
                startExpireTimer(time);
            }
            else {
                cancelExpireTimer(m_briroto);
            }
        }
        return result;
    }

    @Override
    public void setTravelMode(GTravelMode travelMode)
    {
        this.m_travelMode = travelMode;
    }

    /**
     * Accepts only the hidden, cloaked and visible locations. Returns false without side effects
     * when location and context already match. The parent reorders and location services are
     * re-evaluated even on an unposted ticket; the server is told only when an id exists.
     */
    @Override
    public boolean setVisibility(String location, String context)
    {
        // Make sure we can modify this ticket incase of watched ticket
        if (isWatching() || (m_blockedStates & m_state) != 0) {
            return false;
        }

        // Only known locations are accepted
        if (!Helpers.safeEquals(BrirotoConstants.TICKET_VISIBILITY_LOCATION_HIDDEN(), location) &&
            !Helpers.safeEquals(BrirotoConstants.TICKET_VISIBILITY_LOCATION_CLOAKED(), location) &&
            !Helpers.safeEquals(BrirotoConstants.TICKET_VISIBILITY_LOCATION_VISIBLE(), location)) {
            return false;
        }

        // Check if we need to modify at all
        GPrimitive visPrimitive = getVisibility();
        if (null != visPrimitive) {
            String curLocation = visPrimitive.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_LOCATION());
            String curContext = visPrimitive.getString(BrirotoConstants.TICKET_VISIBILITY_KEY_CONTEXT());
            if (Helpers.safeEquals(curLocation, location) &&
                Helpers.safeEquals(curContext, context)) {
                return false;
            }
        }

        // Build our visibility primitive
        GPrimitive primitive = new Primitive(2);
        primitive.put(BrirotoConstants.TICKET_VISIBILITY_KEY_LOCATION(), location);
        primitive.put(BrirotoConstants.TICKET_VISIBILITY_KEY_CONTEXT(), context);

        // Set visibility locally
        setLocalProperty(0, Helpers.staticString("visibility"), primitive);

        // Make sure briroto is there incase of detached ticket
        GBrirotoPrivate briroto = m_briroto;
        if (null == briroto) {
            return true;
        }

        // Notify parent
        if (null != m_parent) {
            m_parent.orderChanged();
        }

        // Dispatch the change to the server
        String id = getId();
        if ((null != id)) {
            m_ticketProtocol.setVisibility(Helpers.wrapThis(this), primitive);
        }

        // This forces the starting / stopping of location services based on ticket visibility
        briroto.startStopLocation();

        // Fire event
        eventsOccurred(briroto, 4, 8, Helpers.wrapThis(this));
        return true;
    }

    @Override
    public void setXoaRegion(GRegion value)
    {
        m_xoaRegion = value;
    }

    /**
     * A zero eta clears the ETA through method 0, and type -1 leaves the route untouched. The
     * timestamp comes from getTime, which falls back to the local clock when detached.
     */
    @Override
    public void updateEta(long eta)
    {
        // If we're setting an ETA of 0, then clear ETA related data
        boolean active = (0 != eta);
        updateEta((active ? 1 : 0), getTime(), eta, -1, null);
    }

    /**
     * Method -1 leaves the ETA alone, so only the route bit can fire. A null route clears it.
     */
    @Override
    public void updateRoute(GTrack route)
    {
        boolean active = (null != route);
        updateEta(-1, 0, 0, (active ? 1 : 0), route);
    }

    /**
     * Returns whether the state actually changed, not whether the ticket is active. setState
     * reports false for an unchanged or a refused transition. A zero expire time means the ticket
     * has no timing yet, so nothing changes.
     */
    @Override
    public boolean updateState(long time)
    {
        boolean active;

        // If we have no expire time, ignore any state updates
        if (0 == m_expireTime) {
            return false;
        }

        // When the requested expire time (m_lastExpireTime) differs from the confirmed one
        // (m_expireTime), the ticket stays active until the earlier one and counts as expiring
        // until the later one has passed. Example with expire 10000 and last 7000: time 5000 is
        // active, 8000 or exactly 10000 is expiring, and 11000 is expired.
        long etime;
        long ltime;

        // If dates differ, compare against both of them
        if (m_lastExpireTime != m_expireTime) {
            // Use the minimum expiration time for comparison
            etime = Math.min(m_expireTime, m_lastExpireTime);

            // Use the maximum expiration time for any possibly relevant operations
            ltime = Math.max(m_expireTime, m_lastExpireTime);

            // Before the earlier time we're active
            if (time < etime) {
                active = setState(16);
            }
                // Otherwise, we're expired or expiring depending on whether we've passed the later time
            else if (time > ltime) {
                active = setState(64);
            }
            else {
                active = setState(32);
            }
        }
        else if (time <= m_expireTime) {
            // Active until we pass the expire time
            active = setState(16);
        }
        else {
            // Expired
            active = setState(64);
        }

        return active;
    }

    @Override
    public void updateTravelMode(GTravelMode travelMode)
    {
        if (isWatching() || !isMine() || (m_blockedStates & m_state) != 0) {
            return;
        }

        setTravelMode(travelMode);

        // Make sure we're associated and updated, don't do anything on a detached ticket
        GBrirotoPrivate briroto = m_briroto;
        String id = getId();
        // The travel mode is always stored locally. The server update and the event need an
        // attached, posted ticket.
        if ((null != briroto) && !Helpers.isEmpty(id)) {
            GTicketPrivate ticketPvt = Helpers.wrapThis(this);
            m_ticketProtocol.updateTravelMode(ticketPvt, travelMode);
            fireTicketEvent(ticketPvt, 1024);
        }
    }

    /**
     * Someone counts as watching until the latest invite view time plus the view window. For
     * example, a last view at 1000000 with the default window of 120000 means watching until
     * 1120000. Returns true only when the flag flips. It reads the corrected time cached by
     * setBriroto, so it needs an attached, non-watched ticket.
     */
    @Override
    public boolean updateWatchingState()
    {
        // Keep track of whether something has changed
        boolean updateTimer = false;

        // Verify window and find recent view
        long viewTime = 0;
        int count = m_invites.size();
        for (int ii = 0; ii < count; ++ii) {
            GInvite invite = m_invites.elementAt(ii);
            long inviteViewTime = invite.getLastViewTime();
            if (inviteViewTime > viewTime) {
                viewTime = inviteViewTime;
            }
        }

        // Update watch window
        viewTime = viewTime + m_viewWindow;
        m_watchUntil = viewTime;

        // Update state
        boolean watching = (m_correctedTime.getTime() < m_watchUntil);
        if (m_someoneWatching != watching) {
            m_someoneWatching = watching;
            updateTimer = true;
        }
        else {
            m_someoneWatching = watching;
        }
        return updateTimer;
    }

    @Override
    public void visibilityChanged()
    {
        // Visibility has been changed externally
        if (null != m_parent) {
            m_parent.orderChanged();
        }
        if (null != m_briroto) {
            eventsOccurred(m_briroto, 4, 8, Helpers.wrapThis(this));
        }
    }

    /**
     * The row is timestamped with the corrected time, or 0 when detached.
     */
    public void setLocalProperty(long partnerId, String name, GPrimitive value)
    {
        GBrirotoPrivate briroto = m_briroto;
        long currentTime = ((null != briroto) ? briroto.getCorrectedTime().getTime() : 0);
        setProperty(currentTime, partnerId, name, value);
    }

    /**
     * The copy is a new, detached, non-watched ticket. It carries only duration, message,
     * destination, premium invite id and invites; id, code, times, state and properties are not
     * copied. Invites go through addInvite, so canAddInvite's duplicate rules apply and nothing is
     * sent.
     */
    @Override
    public GTicket clone()
    {
        // Create core ticket
        TicketImpl ticket = new TicketImpl(false);
        ticket.m_duration = m_duration;
        ticket.setMessage(m_message);
        if (null != m_destination) {
            ticket.setDestination(m_destination.clone());
        }
        ticket.setPremiumInviteId(m_premiumInviteId);

        // Add cloned invites
        int count = m_invites.size();
        for (int ii = 0; ii < count; ++ii) {
            GInvite invite = m_invites.elementAt(ii);
            GInvite clone = invite.clone();
            ticket.addInvite(clone);
        }
        return ticket;
    }

    //=========================================================
    // PROTECTED
    //=========================================================

    private void logTruncatedEvent(GTicket ticket)
    {
        // Needs an attached briroto; modify calls it only after its detach check.
        m_briroto.getDiagnosticsManager().logEvent(ticket, Helpers.staticString("ticket"), Helpers.staticString("state"),
            Helpers.staticString("truncated"));
    }

    /**
     * Falls back to the local clock when detached.
     */
    private long getTime()
    {
        // Return the correct time of the briroto object if it's available or the local time
        GBriroto briroto = m_briroto;
        return (null != briroto)? briroto.getTime() : Concurrent.getTime();
    }

    //=========================================================
    // DATA
    //=========================================================

    private String m_id;
    private GAppProfile m_owner;
    private String m_providerId;
    private GPrimitive m_providerData;
    private String m_code;
    private String m_name;
    private String m_reference;
    private String m_message;
    private boolean m_standalone;
    private GPlace m_destination;
    private GVector<GInvite> m_invites;
    private long m_startTime;
    private long m_expireTime;
    private long m_lastExpireTime;
    private long m_duration;
    private GTrackPrivate m_track;
    private GTrack m_route;
    private int m_state;
    private long m_eta;
    private long m_etaTs;
    private String m_etaType;
    private long m_next;
    private boolean m_mine;
    private boolean m_completed;
    private String m_source;
    private GHashtable<Long, GHashtable<String, GDataRow>> m_properties;
    private CommonSink m_eventSink;
    private GBrirotoPrivate m_briroto;
    private GTicketParent m_parent;

    /**
     * New tickets start as ours, standalone, in state 1 ("none"). The view window is 120000 until
     * setBriroto takes the post rate.
     */
    public TicketImpl(boolean watching) {
        m_watching = watching;
        m_mine = true;
        m_standalone = true;
        m_state = 1;
        m_invites = new GVector();
        m_startTime = 0;
        m_expireTime = 0;
        m_lastExpireTime = 0;
        m_duration = 0;
        m_track = new LocationTrack();
        m_eta = 0;
        m_etaTs = 0;
        m_completed = false;
        m_next = 0;
        m_properties = new GHashtable();
        m_viewWindow = 2 * 60 * 1000;
        m_watchUntil = 0;
        m_someoneWatching = false;
        // Expiring, expired, deleting, deleted and failed-to-create tickets cannot be modified
        m_blockedStates = 992;
        m_eventSink = new CommonSink(Helpers.staticString("Ticket"));
        m_requestNoReply = false;
        m_premiumInviteId = 0;
    }

    /**
     * A non-empty code is normalized and replaces the id. The start time is set before the expire
     * time so the private setExpireTime can derive the duration. A stored "dur" then overrides it
     * unless it is -1, and negative values become 0. A stored state of 0 becomes 1 ("none").
     */
    @Override
    public void decode(GPrimitive input, GBriroto briroto)
    {
        // Get unique ticket ID
        m_id = input.getString(Helpers.staticString("id"));

        // Get ticket code
        String code = input.getString(Helpers.staticString("code"));
        if (!Helpers.isEmpty(code)) {
            // Normalize the code and use it as the ID
            String cleanedCode = TicketCode.cleanupInviteCode(code);
            setCode(cleanedCode);
            setId(cleanedCode);
        }

        // Apply key fields
        m_reference = input.getString(Helpers.staticString("ref"));
        m_standalone = input.getBool(Helpers.staticString("stal"));
        m_completed = input.getBool(Helpers.staticString("cmpl"));
        m_premiumInviteId = input.getLong(Helpers.staticString("piid"));

        // Apply timing details
        long start = input.getLong(Helpers.staticString("sts"));
        long expire = input.getLong(Helpers.staticString("ets"));
        long duration = input.getLong(Helpers.staticString("dur"));
        int state = (int)input.getLong(Helpers.staticString("st"));
        setStartTime(start);
        setExpireTime(expire, true);
        setDuration(duration);
        m_state = (0 == state)? 1 : state;

        // Save off name
        m_name = input.getString(Helpers.staticString("name"));

        // Save off message
        m_message = input.getString(Helpers.staticString("msg"));

        // Decode any available destination
        GPrimitive source = input.get(Helpers.staticString("dst"));
        if (null != source) {
            PlaceImpl place = new PlaceImpl();
            place.decode(source);
            setDestination(place);
        }

        // Decode any available invites
        source = input.get(Helpers.staticString("recs"));
        if (null != source) {
            // Decode each invite
            int count = source.size();
            for (int ii = 0; ii < count; ++ii) {
                GPrimitive invite = source.get(ii);
                InviteImpl ticketInvite = new InviteImpl();
                ticketInvite.decode(invite);
                addInviteCore(ticketInvite);
            }
        }

        // Decode any available ETA
        m_eta = input.getLong(Helpers.staticString("eta"));
        m_etaTs = input.getLong(Helpers.staticString("etaTs"));

        // Decode any available route
        source = input.get(Helpers.staticString("route"));
        if (null != source) {
            // Decode route
            LocationTrack track = new LocationTrack();
            track.decode(source);
            m_route = track;
        }

        // Decode any available owner
        source = input.get(Helpers.staticString("owner"));
        if (null != source) {
            // Store restored owner
            m_owner = new AppProfile();
            m_owner.decode(source);
        }

        // Decode any available mode
        source = input.get(Helpers.staticString("trMd"));
        if (null != source) {
            // Decode travel mode
            m_travelMode = new TravelModeImpl();
            m_travelMode.decode(source);
        }
    }

    /**
     * For the ETA, method 0 clears it and a positive method with a positive eta sets it. Anything
     * else leaves it untouched and drops the ETA bit (256). The route (bit 0x200) follows the same
     * rule through type: 0 clears it, a positive type with a route sets it, and anything else
     * leaves it unchanged. Ignored for watched, foreign or expired tickets. The server receives
     * the stored values after the update, so an untouched ETA is sent as it was.
     */
    @Override
    public void updateEta(int method, long ts, long eta, int type, GTrack route)
    {
        // If we're watching or this isn't ours or ticket has expired, we have no ETA
        if (isWatching() || !isMine() || (64 == m_state)) {
            return;
        }

        // Store our new ETA information
        int events = 256;
        if (0 == method) {
            m_eta = 0;
            m_etaTs = 0;
        }
        else if ((0 < method) && (0 < eta)) {
            m_eta = eta;
            m_etaTs = ts;
        }
        else {
            events = 0;
        }

        // Store our new route information
        if (0 == type) {
            m_route = null;
            events |= 0x200;
        }
        else if ((0 < type) && (null != route)) {
            m_route = route;
            events |= 0x200;
        }

        // If there are no events, we're done
        if ((null == m_briroto) || (0 == events)) {
            return;
        }

        // Fire update events based on latest information from ticket
        GTicket ticket = Helpers.wrapThis(this);
        fireTicketEvent(ticket, events);

        // Updates server structures if necessary
        String id = getId();
        // An unposted ticket updates only locally and through events.
        if (Helpers.isEmpty(id)) {
            return;
        }

        m_ticketProtocol.updateTicketEta(ticket, method, m_etaTs, m_eta, type, m_route);
    }

    //=========================================================
    // STATIC
    //=========================================================

    public static String stateToString(int state)
    {
        // Handles single states only; combined bits map to "unknown".
        switch (state)
        {
            case 1: return Helpers.staticString("none");
            case 2: return Helpers.staticString("adding");
            case 16: return Helpers.staticString("active");
            case 32: return Helpers.staticString("expiring");
            case 64: return Helpers.staticString("expired");
            case 128: return Helpers.staticString("deleting");
            case 256: return Helpers.staticString("deleted");
            case 4: return Helpers.staticString("invalid");
            case 512: return Helpers.staticString("failed_to_create");
            case 1024: return Helpers.staticString("cancelled");
            default: return Helpers.staticString("unknown");
        }
    }

    /**
     * Matching ignores case. Empty or unrecognized text yields 1 ("none").
     */
    public static int stateFromString(String state)
    {
        if (!Helpers.isEmpty(state)) {
            state = state.toLowerCase();
            if (state.equals("adding")) return 2;
            if (state.equals("invalid")) return 4;
            if (state.equals("active")) return 16;
            if (state.equals("expiring")) return 32;
            if (state.equals("expired")) return 64;
            if (state.equals("deleting")) return 128;
            if (state.equals("deleted") || state.equals("delete")) return 256;
            if (state.equals("failed_to_create")) return 512;
            if (state.equals("cancelled")) return 1024;
        }
        return 1;
    }

    //=========================================================
    // PRIVATE
    //=========================================================

    private void fireEvent(int reason)
    {
        fireTicketEvent(Helpers.wrapThis(this), reason);
    }

    /**
     * Needs an attached briroto. Watched tickets notify the briroto with detail 8192 and no
     * ticket; our own tickets pass the ticket with 131072.
     */
    private void fireTicketEvent(GTicket ticket, int reason)
    {
        // Fire event and notify parents
        eventsOccurred(m_briroto, 4, reason, ticket);

        // Update parents
        if (m_watching) {
            m_briroto.eventsOccurred(m_briroto, 1, 8192, null);
        }
        else {
            m_briroto.eventsOccurred(m_briroto, 1, 131072, ticket);
        }
    }

    /**
     * In background mode 2 nothing is started or cancelled. When started, a timer is needed only
     * if updateState did not change the state, because setState already armed or cancelled one.
     * Here active is that changed flag.
     */
    private void updateTimers(boolean started, boolean active)
    {
        int mode = Concurrent.getBackgroundMode();
        if (2 == mode) {
            return;
        }
        if (started) {
            if (!active && (0 != (m_state & 0x32))) {
                startExpireTimer(m_briroto.getTime());
            }
        }
        else {
            cancelExpireTimer(m_briroto);
        }
    }

    private void startExpireTimer(long time)
    {
        // If there's a previous expire timer, cancel it
        if (null != m_expireTimer) {
            m_briroto.getHandler().cancel(m_expireTimer);
        }

        // Create the timer
        m_expireTimer = new ExpireTimer(Helpers.wrapThis(this));

        // No timer if briroto is not active
        GBrirotoPrivate briroto = m_briroto;
        // The new timer is stored before this check, so while briroto is inactive m_expireTimer is
        // non-null but was never posted.
        if (!briroto.isActive()) {
            return;
        }

        // Set the timer based on either the end time or ending time relative to now
        long compareTime = m_expireTime;
        // Picks the threshold the timer wakes for. Examples at time 1000: expire 5000 with last
        // 8000 gives 5000, and expire 9000 with last 6000 gives 6000. If only the confirmed time
        // has passed, the requested one is used. At time 10000 with both thresholds behind, it
        // fires 50 later.
        if (compareTime < time) {
            compareTime = m_lastExpireTime;
            if (compareTime < time) {
                // Both times have passed; fire again shortly
                compareTime = time + 50;
            }
        }
        else if (m_lastExpireTime >= time) {
            if (m_expireTime >= m_lastExpireTime) {
                // Different expire times, use the earlier one
                compareTime = m_lastExpireTime;
            }
        }

        // We push off our timer a little bit to make sure that we've passed whatever threshold we've arrived at
        long expireTime = (compareTime - time) + 250;
        // The delay is measured from now, plus 250. The 5000 case at time 1000 is posted 4250
        // later, and the both-passed case 300 later.
        briroto.getHandler().postDelayed(m_expireTimer, expireTime);
        Debug.log(1, "[Ticket.startExpireTimer] Scheduling timer:" + Helpers.toString(expireTime));
    }

    /**
     * Only one completion timer exists at a time, and only for a posted, expired, incomplete
     * ticket.
     */
    private void startCompletionTimer(boolean initiate, long time)
    {
        // If a timer has been previously set, keep it
        if (null != m_completionTimer) {
            return;
        }

        // If not posted, not expired, or already completed, we can't complete
        if ((null == m_id) || (64 != m_state) || m_completed) {
            return;
        }

        // If there's time left before completion, add a timer for it. Otherwise, complete now.
        long difference = (m_expireTime + 120000L) - time;
        // The difference is the time left until expire plus 120000. For example, expired at 100000
        // and now 130000 leaves 90000. Only the call from setState passes initiate, and only our
        // own non-watched ticket then asks the history manager to complete. While briroto is
        // inactive no timer is set, and setActive(true) calls here again.
        if (0 < difference) {
            // Notify parent that it needs to post
            if (initiate && !m_watching && m_mine) {
                ((GHistoryManagerPrivate)m_briroto.getHistoryManager()).completeTicket(Helpers.wrapThis(this));
                Debug.log(1, "[Ticket.initiateCompletion] Completion initiated");
            }

            // Set timer if briroto is active
            if (m_briroto.isActive()) {
                m_completionTimer = new CompletionTimer(Helpers.wrapThis(this));
                m_briroto.getHandler().postDelayed(m_completionTimer, difference);
                Debug.log(1, "[Ticket.initiateCompletion] Timer scheduled");
            }
        }
        else {
            setCompleted();
        }
    }

    private void cancelExpireTimer(GBrirotoPrivate briroto)
    {
        if (null != m_expireTimer) {
            Debug.log(1, "[Ticket.cancelExpireTimer] Cancelled");
            briroto.getHandler().cancel(m_expireTimer);
            m_expireTimer = null;
        }
    }

    private void cancelCompletionTimer(GBrirotoPrivate briroto)
    {
        if (null != m_completionTimer) {
            Debug.log(1, "[Ticket.cancelCompletionTimer] Cancelled");
            briroto.getHandler().cancel(m_completionTimer);
            m_completionTimer = null;
        }
    }

    /**
     * Needs an owner and an attached briroto, and both callers check for them first.
     */
    private void attachOwnerIcon()
    {
        GImagePrivate imagePrivate = (GImagePrivate)m_owner.getIcon();
        imagePrivate.attachCache(m_briroto.getImageCache());
    }

    /**
     * Posted to the handler so the parent reorders after the current state change is done.
     * notifyOrderChanged re-checks attachment because it runs later.
     */
    private void postOrderChanged()
    {
        // Notify parent if it may need it
        m_briroto.getHandler().post(new OrderNotifier(Helpers.wrapThis(this)));
    }

    public void notifyOrderChanged()
    {
        // If we've already been detached, do nothing
        GBriroto briroto = m_briroto;
        if ((null != briroto) && briroto.isStarted() && (null != m_parent)) {
            m_parent.orderChanged();
        }
    }

    /**
     * Only watched tickets are saved here, through the user manager.
     */
    private void save()
    {
        if (m_watching) {
            ((GUserManagerPrivate)m_briroto.getUserManager()).save();
        }
    }

    //=========================================================
    // TYPES
    //=========================================================

    private class ExpireTimer implements Runnable
    {
        public ExpireTimer(TicketImpl ticket) {
            m_ticket = ticket;
        }

        @Override
        public void run()
        {
            Debug.log(1, "[Ticket.ExpireTimer.run] Fired");
            m_ticket.onExpireTimer();
        }

        private TicketImpl m_ticket;
    }

    private class CompletionTimer implements Runnable
    {
        public CompletionTimer(TicketImpl ticket) {
            m_ticket = ticket;
        }

        @Override
        public void run()
        {
            Debug.log(1, "[Ticket.CompletionTimer.run] Fired");
            m_ticket.onCompletionTimer();
        }

        private TicketImpl m_ticket;
    }

    /**
     * setCompleted cancels and clears m_completionTimer itself. Clearing it again here covers a
     * ticket that was already completed, where setCompleted returns early.
     */
    private void onCompletionTimer()
    {
        // If we've already been detached, do nothing
        if (null == m_briroto) {
            return;
        }

        // Set completion and null timer to signal that it's fired
        setCompleted();
        m_completionTimer = null;
    }

    private static class OrderNotifier implements Runnable
    {
        public OrderNotifier(TicketImpl ticket) {
            m_ticket = ticket;
        }

        @Override
        public void run() {
            m_ticket.notifyOrderChanged();
        }

        private TicketImpl m_ticket;
    }

    //=========================================================
    // MEMBERS
    //=========================================================

    private boolean m_watching;
    private int m_viewWindow;
    private long m_watchUntil;
    private boolean m_someoneWatching;
    private int m_blockedStates;
    private GRegion m_xoaRegion;
    private Runnable m_expireTimer;
    private boolean m_requestNoReply;
    private GCorrectedTime m_correctedTime;
    private GTicketProtocol m_ticketProtocol;
    private GTravelMode m_travelMode;
    private GTicket m_requestTicket;
    private String m_requestScenario;
    private long m_premiumInviteId;
    private Runnable m_completionTimer;
}
