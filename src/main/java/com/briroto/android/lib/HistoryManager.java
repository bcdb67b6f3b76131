package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * The tickets of the self user: our own and, when allowed, our siblings (tickets of the same user
 * made elsewhere). The list comes from the server (users/self/tickets) after login and on every
 * refresh, and is kept in order: our active tickets first, then active siblings, then the rest,
 * newest first in each group. Changes are reported on the briroto as type 1 events (ticket added
 * 0x8000, removed 0x10000, list reordered 0x40000, synced with server 0x20 on the first sync).
 * Arrival detection for the tickets is run by an XoaManager.
 */
class HistoryManager implements GHistoryManagerPrivate, GTicketParent
{
    /**
     * Someone viewed one of our tickets less than this long ago (ms) counts as watching.
     */
    private static final long WATCHING_WINDOW = 2 * 60 * 1000;

    public HistoryManager()
    {
        _sink = new CommonSink(Helpers.staticString("HistoryManager"));
        _tickets = new GVector<GTicket>();
        _pendingCompletion = new GVector<GTicketPrivate>();
        _xoaManager = new XoaManager();
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _synced = false;
        _lastViewTime = 0;
        _xoaManager.start(briroto);
    }

    public void stop()
    {
        _xoaManager.stop();

        // Tickets are detached, so their timers go with the briroto.
        for (int ii = 0, count = _tickets.size(); ii < count; ++ii)
        {
            GTicketPrivate ticket = (GTicketPrivate)_tickets.elementAt(ii);
            ticket.setBriroto(null, null);
        }
        _tickets.removeAllElements();
        _pendingCompletion.removeAllElements();
        _synced = false;
        _sink.removeAllListeners();
        _briroto = null;
    }

    /**
     * Ticket timers only run while the application is active.
     */
    public void setActive(boolean active)
    {
        for (int ii = 0, count = _tickets.size(); ii < count; ++ii)
        {
            ((GTicketPrivate)_tickets.elementAt(ii)).setActive(active);
        }
    }

    /**
     * Tells whether a sibling ticket (not ours) is adding or active.
     */
    public boolean anyActiveSibling()
    {
        for (int ii = 0, count = _tickets.size(); ii < count; ++ii)
        {
            GTicket ticket = _tickets.elementAt(ii);
            if (ticket.isSibling() && (0 != (ticket.getState() & 0x12)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a new ticket of ours: it joins the list in state "adding" and the server is asked to
     * create it (TicketCreateRequest), which gives it its id, code and invites.
     */
    public boolean sendTicket(GTicketPrivate ticket)
    {
        GBrirotoPrivate briroto = _briroto;
        long duration = ticket.getDuration();
        long maximum = briroto.getConfig().getMaximumTicketDuration();
        if ((maximum > 0) && (duration > maximum))
        {
            duration = maximum;
            ticket.setDuration(duration);
        }

        // The ticket is ours, starts now and runs for its duration until the server says otherwise.
        long now = briroto.getTime();
        ticket.setMine(true);
        ticket.setState(2);
        ticket.setStartTime(now);
        ticket.setExpireTime(now + duration, true);
        ticket.setBriroto(briroto, Helpers.<GTicketParent>wrapThis(this));
        addTicket(ticket);

        briroto.getServerPost().invokeEndpoint(new TicketCreateRequest(briroto, ticket), true);
        return true;
    }

    /**
     * The server created the ticket (TicketCreateRequest): it takes the server's id, code, times
     * and invites.
     */
    public void ticketCreated(GTicketPrivate ticket, GTicketPrivate created)
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || !_tickets.contains(ticket))
        {
            return;
        }
        // The server answers the invites in the order they were sent; each takes its code.
        GArray<GInvite> local = ticket.getInvites();
        GArray<GInvite> received = created.getInvites();
        for (int ii = 0, count = Math.min(local.length(), received.length()); ii < count; ++ii)
        {
            ((GInvitePrivate)local.at(ii)).merge(briroto, (GInvitePrivate)received.at(ii));
        }

        ticket.setId(created.getId());
        ticket.setCode(created.getCode());
        ticket.setStartTime(created.getStartTime());
        ticket.setExpireTime(created.getExpireTime(), true);
        ticket.merge(created, briroto, true, true);
        ticket.setState(16);
        ticket.updateState(briroto.getTime());

        ticket.eventsOccurred(briroto, 4, 1, ticket);
        briroto.eventsOccurred(briroto, 1, 0x20000, ticket);
        orderChanged();
    }

    /**
     * The server refused to create the ticket.
     */
    public void ticketFailed(GTicketPrivate ticket)
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || !_tickets.contains(ticket))
        {
            return;
        }
        ticket.setState(512);
        ticket.eventsOccurred(briroto, 4, 0x100000, ticket);
        briroto.eventsOccurred(briroto, 1, 0x20000, ticket);
        orderChanged();
    }

    //-----GHistoryManagerPrivate-------------------------------------------------------------------

    /**
     * Fetches the whole list from the server; how far back depends on the history lookback.
     */
    @Override
    public void syncFresh()
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return;
        }
        long lookback = ((BrirotoImpl)briroto).getHistoryLookback();
        long minEndTime = (lookback > 0) ? (briroto.getTime() - lookback) : 0;
        briroto.getServerPost().invokeEndpoint(new TicketsEndpoint(briroto, true, minEndTime), true);
    }

    /**
     * Takes the list the server sent: known tickets merge what changed, new ones are added, and
     * tickets the server no longer lists are dropped (tickets not yet created on the server stay).
     */
    @Override
    public void syncedWithServer(InternalStructs.TicketList list, boolean includeInvites)
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return;
        }

        // Drop what the server no longer has.
        for (int ii = _tickets.size() - 1; ii >= 0; --ii)
        {
            GTicketPrivate ticket = (GTicketPrivate)_tickets.elementAt(ii);
            String id = ticket.getId();
            if (!Helpers.isEmpty(id) && (null == list.ticketsById.get(id)))
            {
                removeTicket(ticket);
            }
        }

        // Merge the known ones, add the new ones.
        for (int ii = 0, count = list.tickets.size(); ii < count; ++ii)
        {
            GTicketPrivate received = list.tickets.elementAt(ii);
            GTicketPrivate ticket = (GTicketPrivate)findTicketByTicketId(received.getId());
            if (null != ticket)
            {
                ticket.merge(received, briroto, includeInvites, true);
                ticket.updateState(briroto.getTime());
            }
            else
            {
                received.setBriroto(briroto, Helpers.<GTicketParent>wrapThis(this));
                received.updateState(briroto.getTime());
                addTicket(received);
            }
        }
        sortTickets(false);

        // Sharing may have started or stopped.
        briroto.startStopLocation();

        if (!_synced)
        {
            _synced = true;
            Debug.log(3, Helpers.staticString("[HistoryManager] Synced, tickets: ") + Helpers.toString(_tickets.size()));
            briroto.eventsOccurred(briroto, 1, 0x20, null);
        }
    }

    /**
     * The ticket expired: its completion goes to the server once the locations waiting to be
     * uploaded are out (see completePending).
     */
    @Override
    public void completeTicket(GTicketPrivate ticket)
    {
        if (!_pendingCompletion.contains(ticket))
        {
            _pendingCompletion.addElement(ticket);
        }
        GBrirotoPrivate briroto = _briroto;
        if ((null != briroto) && !briroto.getServerPost().haveLocationsToPost())
        {
            completePending();
        }
    }

    /**
     * Called once the last locations are queued: every ticket waiting for completion is completed
     * on the server.
     */
    @Override
    public void completePending()
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || (0 == _pendingCompletion.size()))
        {
            return;
        }
        for (int ii = 0, count = _pendingCompletion.size(); ii < count; ++ii)
        {
            briroto.getTicketProtocol().appendCompleted(_pendingCompletion.elementAt(ii));
        }
        _pendingCompletion.removeAllElements();
    }

    /**
     * Adding tickets count as active; active ones until their expire time.
     */
    @Override
    public boolean isActive(GTicket ticket, long now)
    {
        if (!ticket.isMine())
        {
            return false;
        }
        int state = ticket.getState();
        return (0 != (state & 2)) || ((0 != (state & 16)) && (ticket.getExpireTime() > now));
    }

    @Override
    public void setLastViewTime(long lastViewTime)
    {
        _lastViewTime = Math.max(_lastViewTime, lastViewTime);
    }

    @Override
    public void orderChanged()
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return;
        }
        sortTickets(true);
        briroto.startStopLocation();
    }

    //-----GTicketParent----------------------------------------------------------------------------

    /**
     * Invites are looked up on the tickets themselves, so nothing is kept here per invite.
     */
    @Override
    public void inviteRemoved(GTicket ticket, GInvite invite)
    {
    }

    //-----GHistoryManager--------------------------------------------------------------------------

    @Override
    public GArray<GTicket> getTickets()
    {
        return _tickets;
    }

    @Override
    public GTicket findTicketByTicketId(String ticketId)
    {
        if (Helpers.isEmpty(ticketId))
        {
            return null;
        }
        for (int ii = 0, count = _tickets.size(); ii < count; ++ii)
        {
            GTicket ticket = _tickets.elementAt(ii);
            if (ticketId.equals(ticket.getId()))
            {
                return ticket;
            }
        }
        return null;
    }

    /**
     * The ticket whose own code, or the code of one of whose invites, is the given one.
     */
    @Override
    public GTicket findTicketByInviteCode(String inviteCode)
    {
        String code = TicketCode.cleanupInviteCode(inviteCode);
        if (Helpers.isEmpty(code))
        {
            return null;
        }
        for (int ii = 0, count = _tickets.size(); ii < count; ++ii)
        {
            GTicket ticket = _tickets.elementAt(ii);
            if (code.equals(ticket.getCode()))
            {
                return ticket;
            }
            GArray<GInvite> invites = ticket.getInvites();
            for (int jj = 0, length = invites.length(); jj < length; ++jj)
            {
                if (code.equals(invites.at(jj).getCode()))
                {
                    return ticket;
                }
            }
        }
        return null;
    }

    @Override
    public boolean anyActive()
    {
        return anyActive(false);
    }

    @Override
    public boolean anyActive(boolean visibleOnly)
    {
        for (int ii = 0, count = _tickets.size(); ii < count; ++ii)
        {
            GTicket ticket = _tickets.elementAt(ii);
            if (ticket.isActive() && (!visibleOnly || ticket.isVisible()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSomeoneWatching()
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null != briroto) && ((_lastViewTime + WATCHING_WINDOW) > briroto.getTime()))
        {
            return true;
        }
        for (int ii = 0, count = _tickets.size(); ii < count; ++ii)
        {
            GTicket ticket = _tickets.elementAt(ii);
            if (ticket.isActive() && ticket.isSomeoneWatching())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSynced()
    {
        return _synced;
    }

    /**
     * Added events are only sent once the list is synced; listeners that come later get them
     * through simulateAddedEvents.
     */
    @Override
    public boolean arePreSyncEventsEnabled()
    {
        return false;
    }

    @Override
    public void refresh()
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || !briroto.isStarted())
        {
            return;
        }
        syncFresh();
        briroto.getServerPost().doPost();
    }

    @Override
    public void simulateAddedEvents(GEventListener listener)
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return;
        }

        // A copy, since the listener may change the list.
        GVector<GTicket> tickets = new GVector<GTicket>(_tickets.size());
        for (int ii = 0, count = _tickets.size(); ii < count; ++ii)
        {
            tickets.addElement(_tickets.elementAt(ii));
        }
        for (int ii = 0, count = tickets.size(); ii < count; ++ii)
        {
            listener.eventsOccurred(briroto, 1, 0x8000, tickets.elementAt(ii));
        }
    }

    @Override
    public void setXoAListener(GXoAListener listener)
    {
        _xoaManager.setXoAListener(listener);
    }

    @Override
    public void triggerXoAUpdate()
    {
        _xoaManager.triggerXoAUpdate();
    }

    //-----GEventSink-------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    //-----Internal---------------------------------------------------------------------------------

    private void addTicket(GTicketPrivate ticket)
    {
        GBrirotoPrivate briroto = _briroto;
        _tickets.addElement(ticket);
        sortTickets(false);
        _xoaManager.addTicket(ticket);
        Debug.log(1, Helpers.staticString("[HistoryManager] Ticket added: ") + Helpers.safeStr(ticket.getId()));
        briroto.eventsOccurred(briroto, 1, 0x8000, ticket);
    }

    private void removeTicket(GTicketPrivate ticket)
    {
        GBrirotoPrivate briroto = _briroto;
        _tickets.removeElement(ticket);
        _pendingCompletion.removeElement(ticket);
        _xoaManager.removeTicket(ticket);
        Debug.log(1, Helpers.staticString("[HistoryManager] Ticket removed: ") + Helpers.safeStr(ticket.getId()));
        briroto.eventsOccurred(briroto, 1, 0x10000, ticket);
        ticket.setBriroto(null, null);
    }

    /**
     * Our active tickets, then active siblings, then the rest; newest first in each group. A
     * changed order is reported when asked.
     */
    private void sortTickets(boolean notify)
    {
        int count = _tickets.size();
        GVector<GTicket> sorted = new GVector<GTicket>(count);
        for (int ii = 0; ii < count; ++ii)
        {
            GTicket ticket = _tickets.elementAt(ii);
            int group = groupOf(ticket);
            int position = 0;
            int length = sorted.size();
            while (position < length)
            {
                GTicket other = sorted.elementAt(position);
                int otherGroup = groupOf(other);
                if ((group < otherGroup) || ((group == otherGroup) && (ticket.getStartTime() > other.getStartTime())))
                {
                    break;
                }
                ++position;
            }
            sorted.insertElementAt(ticket, position);
        }

        boolean changed = false;
        for (int ii = 0; ii < count; ++ii)
        {
            if (sorted.elementAt(ii) != _tickets.elementAt(ii))
            {
                changed = true;
                break;
            }
        }
        if (!changed)
        {
            return;
        }
        _tickets.removeAllElements();
        for (int ii = 0; ii < count; ++ii)
        {
            _tickets.addElement(sorted.elementAt(ii));
        }
        if (notify && (null != _briroto))
        {
            _briroto.eventsOccurred(_briroto, 1, 0x40000, null);
        }
    }

    private static int groupOf(GTicket ticket)
    {
        boolean active = (0 != (ticket.getState() & 0x12));
        if (active && ticket.isMine())
        {
            return 0;
        }
        return active ? 1 : 2;
    }

    private GBrirotoPrivate             _briroto;
    private CommonSink                  _sink;
    private GVector<GTicket>            _tickets;
    private GVector<GTicketPrivate>     _pendingCompletion;
    private XoaManager                  _xoaManager;
    private boolean                     _synced;
    private long                        _lastViewTime;
}
