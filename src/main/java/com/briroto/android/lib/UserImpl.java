/*
 * Holds a user's identity and the list of their tickets, and passes changes to listeners through
 * one CommonSink. setNicknameCore, addTicket, removeTicket and orderChanged report through
 * fireEvent. fireEvent sends nothing until setBriroto has supplied a briroto, so changes made
 * before that are silent. The active-ticket and location lookups scan the list in insertion order,
 * and isSelf compares ids with the briroto's own user. A reference count is kept that never drops
 * below zero.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * A user: id, nickname, avatar and the tickets of theirs this device knows. Users are the parent
 * of the tickets they share with us. Events go out as listener type 3 (nickname 1, active ticket
 * 2, ticket added 4, ticket removed 8).
 */
public class UserImpl implements GUserPrivate, GTicketParent
{
    /**
     * The avatar, ticket list and sink exist from construction, so their getters never return
     * null; id, nickname and briroto stay null until set.
     */
    public UserImpl()
    {
        m_avatar = new AppImage();
        m_tickets = new GVector<GTicket>();
        m_sink = new CommonSink(Helpers.staticString("User"));
    }

    //=========================================================================
    // GUser
    //=========================================================================

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getNickname()
    {
        return m_nickname;
    }

    @Override
    public GImagePrivate getAvatar()
    {
        return m_avatar;
    }

    @Override
    public GArray<GTicket> getTickets()
    {
        // Returns the field itself, so callers see later additions and removals.
        return m_tickets;
    }

    /**
     * The first ticket that is adding or active.
     */
    @Override
    public GTicket getActive()
    {
        for (int ii = 0, count = m_tickets.size(); ii < count; ++ii)
        {
            GTicket ticket = m_tickets.elementAt(ii);
            // 0x12 tests two state bits at once and either one matches, so when several tickets
            // qualify the earliest added wins.
            if (0 != (ticket.getState() & 0x12))
            {
                return ticket;
            }
        }
        return null;
    }

    /**
     * The first standalone ticket that is adding or active.
     */
    @Override
    public GTicket getActiveStandalone()
    {
        for (int ii = 0, count = m_tickets.size(); ii < count; ++ii)
        {
            GTicketPrivate ticket = (GTicketPrivate)m_tickets.elementAt(ii);
            // Both conditions must hold; a matching ticket that is not standalone is skipped even
            // if it comes first.
            if ((0 != (ticket.getState() & 0x12)) && ticket.isStandalone())
            {
                return ticket;
            }
        }
        return null;
    }

    /**
     * Our own location comes from the location manager; anyone else's is the last point of their
     * active ticket's track.
     */
    @Override
    public GLocation getLocation()
    {
        // isSelf is true only with a briroto set, so m_briroto is not null here; no ticket is
        // consulted for self.
        if (isSelf())
        {
            return m_briroto.getLocationManager().getLocation();
        }

        GTicket ticket = getActive();
        // No active ticket, no track or an empty track all give null.
        if ((null == ticket) || (null == ticket.getTrack()))
        {
            return null;
        }
        GArray<GLocation> locations = ticket.getTrack().getLocations();
        int count = locations.length();
        // Example: with three points the one at index 2, the last in the track's order, is
        // returned.
        return (0 != count) ? locations.at(count - 1) : null;
    }

    /**
     * The user is self when the briroto's own user has the same id.
     */
    @Override
    public boolean isSelf()
    {
        if (null == m_briroto)
        {
            return false;
        }
        GUser self = m_briroto.getUserManager().getSelf();
        // False when no self user is known yet or this user has no id, so two users without ids
        // are never taken for the same.
        return (null != self) && !Helpers.isEmpty(m_id) && m_id.equals(self.getId());
    }

    //=========================================================================
    // GUserPrivate
    //=========================================================================

    @Override
    public void setId(String id)
    {
        m_id = id;
    }

    /**
     * Changes the nickname locally only; syncing it is up to the caller.
     */
    @Override
    public void setNicknameCore(String nickname)
    {
        // Setting the same nickname, null to null included, fires nothing.
        if (Helpers.safeEquals(m_nickname, nickname))
        {
            return;
        }
        m_nickname = nickname;
        fireEvent(1);
    }

    @Override
    public boolean isNicknameSynced()
    {
        return m_nicknameSynced;
    }

    @Override
    public void setNicknameSynced(boolean synced)
    {
        // Only a flag; setNicknameCore never changes it.
        m_nicknameSynced = synced;
    }

    @Override
    public GBriroto getBriroto()
    {
        return m_briroto;
    }

    public void setBriroto(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        // A null briroto only clears the field; the avatar's cache is not touched then.
        if (null != briroto)
        {
            m_avatar.attachCache(briroto.getImageCachePrivate());
        }
    }

    public void addTicket(GTicketPrivate ticket)
    {
        // Duplicates are ignored without an event, so adding the same ticket twice fires event 4
        // once.
        if (m_tickets.contains(ticket))
        {
            return;
        }
        m_tickets.addElement(ticket);
        fireEvent(4);
    }

    @Override
    public void removeTicket(GTicketPrivate ticket)
    {
        // Event 8 goes out only when the ticket was in the list; removing an unknown ticket is
        // silent.
        if (m_tickets.removeElement(ticket))
        {
            fireEvent(8);
        }
    }

    @Override
    public void addReference()
    {
        ++m_references;
    }

    @Override
    public void removeReference()
    {
        // Extra removals are ignored, so the count stays at zero rather than going negative.
        if (m_references > 0)
        {
            --m_references;
        }
    }

    //=========================================================================
    // GTicketParent
    //=========================================================================

    /**
     * A ticket's times changed, so which one is active may have changed.
     */
    @Override
    public void orderChanged()
    {
        // Fired on every call; nothing checks whether getActive now returns a different ticket.
        fireEvent(2);
    }

    /**
     * The ticket keeps its own invite list; the user holds nothing per invite.
     */
    @Override
    public void inviteRemoved(GTicket ticket, GInvite invite)
    {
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
        // The sink receives Helpers.wrapThis(this) as the sender along with the briroto, type,
        // events and extra.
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

    private void fireEvent(int events)
    {
        if (null != m_briroto)
        {
            // Nothing goes out before setBriroto; the extra is the user itself, wrapped the same
            // way as the sender.
            eventsOccurred(m_briroto, 3, events, Helpers.wrapThis(this));
        }
    }

    private String m_id;
    private String m_nickname;
    private boolean m_nicknameSynced;
    private AppImage m_avatar;
    private GVector<GTicket> m_tickets;
    private GBrirotoPrivate m_briroto;
    private int m_references;
    private CommonSink m_sink;
}
