package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;

/**
 * Brings a ticket of another user we are tracking up to date on every post: GET
 * tickets/{id}/updates?since={ms}&locations=true|false. The answer is
 * {"response":{"ticket":ticket,"locations":[{"t","lat","lng",..}..]}}: the ticket is merged into
 * ours and the positions newer than "since" are added to its track. Positions are only asked for
 * the highlighted (active) ticket of the user. A ticket the server no longer has ("not_found")
 * ends here, and onExecute runs.
 */
class TicketUpdateEndpoint extends BaseEndpoint
{
    public TicketUpdateEndpoint(GBrirotoPrivate briroto, GUserPrivate user, GTicketPrivate ticket, boolean highlighted)
    {
        m_briroto = briroto;
        m_user = user;
        m_ticket = ticket;
        m_ticketId = ticket.getId();
        m_highlighted = highlighted;

        // Positions after the newest one we hold.
        GLinkedList<GLocation> locations = ((GTrackPrivate)ticket.getTrack()).getLocationsRaw();
        m_since = locations.isEmpty() ? 0 : locations.getLast().getTime();

        result = m_state = new TicketRefreshRequest.RequestState();
    }

    /**
     * Runs when the ticket has ended on the server; drops it from the user. Returns whether the
     * endpoint did its work.
     */
    protected boolean onExecute()
    {
        m_user.removeTicket(m_ticket);
        return true;
    }

    @Override
    public void cancel()
    {
        result = m_state = new TicketRefreshRequest.RequestState();
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/");
        url.append(m_ticketId);
        url.append("/updates?since=");
        url.append(m_since);
        url.append(m_highlighted ? "&locations=true" : "&locations=false");
        return true;
    }

    @Override
    public boolean process()
    {
        if (!m_state.status.equals("ok"))
        {
            if (Helpers.safeEquals(m_state.error, "not_found"))
            {
                return onExecute();
            }
            return false;
        }

        if (null != m_state.response.ticket)
        {
            // A watched ticket holds no invites of ours: no full merge (TicketImpl.setBriroto).
            m_ticket.merge(m_state.response.ticket, m_briroto, false, true);
        }

        GPrimitive data = m_state.getResponse();
        GPrimitive positions = (null != data) ? data.get(Helpers.staticString("locations")) : null;
        if ((null != positions) && positions.isArray())
        {
            GTrackPrivate track = (GTrackPrivate)m_ticket.getTrack();
            GLinkedList<GLocation> added = new GLinkedList<GLocation>();
            for (int ii = 0, count = positions.size(); ii < count; ++ii)
            {
                Location fix = new Location();
                fix.decode(positions.get(ii));
                if ((fix.getTime() > m_since) && track.add(fix, 1))
                {
                    added.addLast(fix);
                }
            }
            if (!added.isEmpty())
            {
                track.setNewLocations(added);
                m_ticket.eventsOccurred(m_briroto, 4, 128, m_ticket);
            }
        }
        return true;
    }

    /**
     * One update per ticket is enough.
     */
    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        if ((endpoint instanceof TicketUpdateEndpoint) && Helpers.safeEquals(m_ticketId, ((TicketUpdateEndpoint)endpoint).m_ticketId))
        {
            return 4;
        }
        return 0;
    }

    protected GBrirotoPrivate m_briroto;
    protected GUserPrivate m_user;
    protected GTicketPrivate m_ticket;
    private String m_ticketId;
    private boolean m_highlighted;
    private long m_since;
    private TicketRefreshRequest.RequestState m_state;
}
