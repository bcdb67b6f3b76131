package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Fetches one ticket afresh and merges it into ours: GET tickets/{id}?properties=true&invites=true
 * [&viewers=true]. The answer is {"response":{"ticket":ticket,"last_view_time":ms}}.
 */
class TicketRefreshRequest extends BaseEndpoint
{
    /**
     * Answer carrying one ticket ({"ticket","last_view_time"}), read as for a change of owner;
     * response holds it once the envelope has been read.
     */
    public static class RequestState extends TicketResponse.RequestState
    {
        public RequestState()
        {
            response = data;
        }

        public TicketResponse response;
    }

    public TicketRefreshRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, boolean force)
    {
        m_briroto = briroto;
        m_ticket = ticket;
        m_ticketId = ticket.getId();
        m_force = force;
        m_viewers = briroto.isInviteViewersTrackingEnabled();
        result = m_state = new RequestState();
    }

    @Override
    public void cancel()
    {
        result = m_state = new RequestState();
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
        url.append("?properties=true&invites=true");
        if (m_viewers)
        {
            url.append("&viewers=true");
        }
        return true;
    }

    @Override
    public boolean process()
    {
        if (m_state.status.equals("ok") && (null != m_state.response.ticket))
        {
            m_ticket.merge(m_state.response.ticket, m_briroto, true, true);
            return true;
        }
        return false;
    }

    /**
     * A second refresh of the same ticket is dropped unless it is forced.
     */
    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        if (!(endpoint instanceof TicketRefreshRequest))
        {
            return 0;
        }
        TicketRefreshRequest other = (TicketRefreshRequest)endpoint;
        if (!Helpers.safeEquals(m_ticketId, other.m_ticketId))
        {
            return 0;
        }
        return other.m_force ? 2 : 4;
    }

    private GBrirotoPrivate m_briroto;
    private GTicketPrivate m_ticket;
    private String m_ticketId;
    private boolean m_force;
    private boolean m_viewers;
    private RequestState m_state;
}
