package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Sends a changed duration of one of our tickets: POST tickets/{id}/update with {"duration":ms}.
 * The server answers the updated ticket ({"response":{"ticket":ticket}}), which is merged into
 * ours.
 */
class TicketFullUpdateRequest extends BaseEndpoint
{
    public TicketFullUpdateRequest(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        m_briroto = briroto;
        m_ticket = ticket;
        m_ticketId = ticket.getId();
        result = m_state = new TicketRefreshRequest.RequestState();
    }

    @Override
    public void cancel()
    {
        result = m_state = new TicketRefreshRequest.RequestState();
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/");
        url.append(m_ticketId);
        url.append("/update");
        return false;
    }

    /**
     * The duration is read when sent, so the latest change goes out. It is the one asked for (from
     * now), not the confirmed one.
     */
    @Override
    public String post()
    {
        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("duration"), m_ticket.getDurationRaw());
        return JsonSerializer.toString(body);
    }

    @Override
    public boolean process()
    {
        if (!m_state.status.equals("ok"))
        {
            return false;
        }
        if (null != m_state.response.ticket)
        {
            m_ticket.merge(m_state.response.ticket, m_briroto, false, true);
        }
        return true;
    }

    /**
     * A newer update of the same ticket replaces a queued one.
     */
    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        if ((endpoint instanceof TicketFullUpdateRequest) && Helpers.safeEquals(m_ticketId, ((TicketFullUpdateRequest)endpoint).m_ticketId))
        {
            return 2;
        }
        return 0;
    }

    private GBrirotoPrivate m_briroto;
    private GTicketPrivate m_ticket;
    private String m_ticketId;
    private TicketRefreshRequest.RequestState m_state;
}
