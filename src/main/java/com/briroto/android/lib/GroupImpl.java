/*
 * Holds one group's identity, members, pending invites and branding, and reports membership
 * changes to listeners through a CommonSink. Its data comes from several places: decode restores
 * the persisted fields, the setters apply server flags, and mergeMembers reconciles the members
 * against a full list taken from a snapshot. A briroto must be set before members are added or
 * invites sent, because the user lookup, invite creation, ticket decoding and event firing all
 * check m_briroto and quietly skip their work without it. Adding a member, or giving it a new
 * invite code, starts decoding that code so the member can later receive the ticket the code
 * names.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGroupBranding;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * A group (tag) of users sharing with each other: its members, the invites being sent for it,
 * its branding and, for owned premium tags, the subscription details. States: 2 loading, 4 ready;
 * other values mean it failed. Events go out as listener type 10 (invite created 0x2, member added
 * 0x10, member removed 0x20).
 */
class GroupImpl implements GGroupPrivate
{
    /**
     * The collections, branding and sink are created up front so the getters never return null.
     * The id, name and owner start as null and the state starts at 0.
     */
    public GroupImpl()
    {
        m_members = new GVector<GGroupMemberPrivate>();
        m_invites = new GVector<GInvite>();
        m_branding = new GroupBranding();
        m_sink = new CommonSink(Helpers.staticString("Group"));
    }

    //=========================================================================
    // Persistence
    //=========================================================================

    /**
     * Stored as {"id","name","owner","next"}.
     */
    public void decode(GPrimitive item)
    {
        // Only the four keys that encode writes are read here. The state, members, invites and
        // server flags are not persisted and keep whatever values they already had.
        m_id = item.getString(Helpers.staticString("id"));
        m_name = item.getString(Helpers.staticString("name"));
        m_ownerId = item.getString(Helpers.staticString("owner"));
        m_eventsNext = item.getLong(Helpers.staticString("next"));
    }

    @Override
    public void encode(GPrimitive item, int flags)
    {
        // Empty strings are left out, so a group that has no id yet writes no "id" key. The "next"
        // cursor is written even when it is 0.
        if (!Helpers.isEmpty(m_id))
        {
            item.put(Helpers.staticString("id"), m_id);
        }
        if (!Helpers.isEmpty(m_name))
        {
            item.put(Helpers.staticString("name"), m_name);
        }
        if (!Helpers.isEmpty(m_ownerId))
        {
            item.put(Helpers.staticString("owner"), m_ownerId);
        }
        item.put(Helpers.staticString("next"), m_eventsNext);
    }

    //=========================================================================
    // GGroup
    //=========================================================================

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public int getState()
    {
        return m_state;
    }

    @Override
    public GGroupBranding getBranding()
    {
        return m_branding;
    }

    @Override
    public GImage getAvatar()
    {
        return m_branding.getAvatar();
    }

    /**
     * With sorted set the members come ordered as in GroupMember.DefaultMemberOrdering: self,
     * then members with tickets, active ones and newest first.
     */
    @Override
    public GArray<GGroupMember> getMembers(boolean sorted)
    {
        // Members are copied into a new vector, so sorting reorders only the copy and the stored
        // order in m_members stays as added.
        GVector<GGroupMember> members = new GVector<GGroupMember>(m_members.size());
        for (int ii = 0, count = m_members.size(); ii < count; ++ii)
        {
            members.addElement(m_members.elementAt(ii));
        }
        if (sorted)
        {
            members.sort(new GroupMember.DefaultMemberOrdering());
        }
        return members;
    }

    @Override
    public GArray<GInvite> getInvites()
    {
        // This returns the live vector, so send and clearInvites change what a caller already
        // holding it sees.
        return m_invites;
    }

    @Override
    public void clearInvites()
    {
        m_invites.removeAllElements();
    }

    /**
     * The invite joins the group's list and is created on the server through the group manager.
     * The second argument is not used.
     */
    @Override
    public void send(GInvite invite, Object unused)
    {
        // Without a briroto the server cannot be reached, so the invite is neither added to the
        // list nor sent.
        if ((null == invite) || (null == m_briroto))
        {
            return;
        }
        // The contains check keeps a resent invite from being listed twice, although the server
        // request is still made again.
        if (!m_invites.contains(invite))
        {
            m_invites.addElement(invite);
        }
        // The cast requires every invite passed in to be a GInvitePrivate; any other
        // implementation throws ClassCastException.
        GInvitePrivate invitePrivate = (GInvitePrivate)invite;
        invitePrivate.setBriroto(m_briroto);
        ((GGroupManagerPrivate)m_briroto.getGroupManager()).createInvite(Helpers.wrapThis(this), invitePrivate);
    }

    //=========================================================================
    // GGroupPrivate
    //=========================================================================

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return m_briroto;
    }

    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
    }

    @Override
    public void setId(String id)
    {
        m_id = id;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public void setState(int state)
    {
        m_state = state;
    }

    @Override
    public long getEventsNext()
    {
        return m_eventsNext;
    }

    @Override
    public void setEventsNext(long next)
    {
        m_eventsNext = next;
    }

    @Override
    public void setOwnerId(String ownerId)
    {
        m_ownerId = ownerId;
    }

    @Override
    public void setOwned(boolean owned)
    {
        m_owned = owned;
    }

    @Override
    public void setIsPremium(boolean premium)
    {
        m_premium = premium;
    }

    @Override
    public void setHasPassword(boolean hasPassword)
    {
        m_hasPassword = hasPassword;
    }

    @Override
    public void setExpirationTime(long expirationTime)
    {
        m_expirationTime = expirationTime;
    }

    @Override
    public void setStoreData(GPrimitive storeData)
    {
        m_storeData = storeData;
    }

    /**
     * Null branding gives the default theme.
     */
    @Override
    public void updateBranding(GPrimitive branding)
    {
        m_branding.update(branding, m_briroto);
    }

    @Override
    public void startTracking(int count)
    {
        m_trackers = count;
    }

    @Override
    public void stopTracking(int count)
    {
        // The count is stored exactly as given, the same way startTracking stores it, rather than
        // being adjusted.
        m_trackers = count;
    }

    @Override
    public GGroupMemberPrivate findMemberByUserId(String userId)
    {
        // A null or empty id matches no member, so members that have no user id are never found
        // this way.
        if (Helpers.isEmpty(userId))
        {
            return null;
        }
        for (int ii = 0, count = m_members.size(); ii < count; ++ii)
        {
            GGroupMemberPrivate member = m_members.elementAt(ii);
            // Calling equals on the argument means a member whose user id is null simply fails to
            // match.
            if (userId.equals(member.getUserId()))
            {
                return member;
            }
        }
        return null;
    }

    /**
     * A member without a user gets the cached user of its id, so every member has one.
     */
    @Override
    public void addMember(GGroupMemberPrivate member)
    {
        // The user cache is consulted only when a briroto is set; without one, the member is added
        // with no user.
        if (null == member.getUser() && (null != m_briroto))
        {
            GUserManagerPrivate users = (GUserManagerPrivate)m_briroto.getUserManager();
            member.setUser(users.extractFromCache(member.getUserId(), true));
        }
        // The user is filled in before viewMemberTicket runs, because that method reads it to skip
        // the self member.
        m_members.addElement(member);
        viewMemberTicket(member);
        // The event fires after the member is in the list, so a listener calling getMembers
        // already sees it.
        fireEvent(0x10, member);
    }

    @Override
    public void removeMember(GGroupMemberPrivate member)
    {
        // The result of removeElement is checked so that removing an unknown member, or removing
        // the same one twice, fires no event.
        if ((null == member) || !m_members.removeElement(member))
        {
            return;
        }
        // Gives back the user reference the member holds.
        member.setUser(null);
        // The event fires after the user has been cleared, so listeners receive a member that no
        // longer has a user.
        fireEvent(0x20, member);
    }

    /**
     * Only a given invite code replaces the member's current one.
     */
    @Override
    public void mergeMember(GGroupMemberPrivate member, String inviteCode)
    {
        if (null == member)
        {
            return;
        }
        // Receiving the same code again changes nothing, so repeated snapshots do not start
        // repeated decodes.
        if (!Helpers.isEmpty(inviteCode) && !inviteCode.equals(member.getInviteCode()))
        {
            member.setInviteCode(inviteCode);
            viewMemberTicket(member);
        }
    }

    /**
     * A member shares through its invite code: the code is decoded (source 2, not announced) and
     * the ticket it names becomes the member's, which the server post then polls.
     */
    private void viewMemberTicket(GGroupMemberPrivate member)
    {
        GBrirotoPrivate briroto = m_briroto;
        GUser user = member.getUser();
        // No decode is started without a briroto, for a member that has no invite code, or for the
        // self member.
        if ((null == briroto) || Helpers.isEmpty(member.getInviteCode()) || ((null != user) && user.isSelf()))
        {
            return;
        }
        // A null sink means no decode was started, so no listener is attached.
        GEventSink decode = briroto.decodeInvite(member.getInviteCode(), 2);
        if (null != decode)
        {
            decode.addListener(new MemberTicketListener(member));
        }
    }

    /**
     * Gives the member the ticket once its code is decoded (type 2, code 1 with the code).
     */
    private static class MemberTicketListener implements GEventListener
    {
        public MemberTicketListener(GGroupMemberPrivate member)
        {
            _member = member;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            // Only type 2 events with bit 1 set in the code pass, so code 3 passes and code 2 does
            // not. The extra argument is then taken to be the invite code string.
            if ((2 != type) || (0 == (code & 1)))
            {
                return;
            }
            GTicket ticket = briroto.getUserManager().findTicketByInviteCode((String)extra);
            if (null != ticket)
            {
                // The ticket is given to the member together with the briroto's current time.
                _member.setTicket(ticket, briroto.getTime());
            }
        }

        private GGroupMemberPrivate _member;
    }

    /**
     * The list is the complete membership: known members are updated, new ones added and members
     * missing from the list removed.
     */
    @Override
    public void mergeMembers(GVector<GGroupMemberPrivate> members)
    {
        // keep gathers every member, existing or newly added, that the incoming list names; any
        // member not in keep is removed afterwards.
        GVector<GGroupMemberPrivate> keep = new GVector<GGroupMemberPrivate>();
        for (int ii = 0, count = members.size(); ii < count; ++ii)
        {
            GGroupMemberPrivate incoming = members.elementAt(ii);
            // Members are matched by user id. For example, if the group holds A and C and the list
            // is A and B, then A is merged, B is added and C is removed.
            GGroupMemberPrivate existing = findMemberByUserId(incoming.getUserId());
            if (null != existing)
            {
                mergeMember(existing, incoming.getInviteCode());
                // The premium flag is copied in every case, unlike the invite code, which changes
                // only when the incoming code is non-empty.
                existing.setIsPremiumMember(incoming.isPremiumMember());
                keep.addElement(existing);
            }
            else
            {
                addMember(incoming);
                keep.addElement(incoming);
            }
        }

        // Members the list no longer names are dropped; collected first since removal changes
        // the vector.
        GVector<GGroupMemberPrivate> gone = new GVector<GGroupMemberPrivate>();
        // Members added above are already in keep, so this loop never removes them.
        for (int ii = 0, count = m_members.size(); ii < count; ++ii)
        {
            GGroupMemberPrivate member = m_members.elementAt(ii);
            if (!keep.contains(member))
            {
                gone.addElement(member);
            }
        }
        for (int ii = 0, count = gone.size(); ii < count; ++ii)
        {
            removeMember(gone.elementAt(ii));
        }
    }

    //=========================================================================
    // GEventSink
    //=========================================================================

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, events, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        m_sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return m_sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        m_sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }

    //=========================================================================
    // Private
    //=========================================================================

    private void fireEvent(int events, Object extra)
    {
        if (null != m_briroto)
        {
            // Type 10 events are sent only while a briroto is set; otherwise the change happens
            // without any notification.
            eventsOccurred(m_briroto, 10, events, extra);
        }
    }

    private String m_id;
    private String m_name;
    private int m_state;
    /**
     * This is the events cursor; it is persisted by encode and restored by decode.
     */
    private long m_eventsNext;
    private String m_ownerId;
    private boolean m_owned;
    private boolean m_premium;
    private boolean m_hasPassword;
    private long m_expirationTime;
    private GPrimitive m_storeData;
    /**
     * This holds the last count passed to startTracking or stopTracking.
     */
    private int m_trackers;
    private GroupBranding m_branding;
    private GVector<GGroupMemberPrivate> m_members;
    private GVector<GInvite> m_invites;
    private GBrirotoPrivate m_briroto;
    private CommonSink m_sink;
}
