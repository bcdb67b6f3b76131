/*
 * Keeps the ticket object and its id from construction. The base endpoint reads the answer into a
 * shared TicketRefreshRequest.RequestState, and process merges the returned ticket into the held
 * one when the status is "ok".
 */
package com.briroto.android.lib;

/**
 * Ends one of our tickets now: POST tickets/{id}/expire. The server answers the ended ticket
 * ({"response":{"ticket":ticket}}), which is merged into ours.
 */
class TicketExpireRequest extends BaseEndpoint
{
    public TicketExpireRequest(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        m_briroto = briroto;
        m_ticket = ticket;
        m_ticketId = ticket.getId();
        result = m_state = new TicketRefreshRequest.RequestState();
    }

    @Override
    public void cancel()
    {
        // result and m_state again name one fresh state object, so nothing read before the cancel
        // reaches process.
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
        url.append("/expire");
        return false;
    }

    @Override
    public boolean process()
    {
        if (!m_state.status.equals("ok"))
        {
            return false;
        }
        // An "ok" answer without a ticket still returns true; nothing is merged then.
        if (null != m_state.response.ticket)
        {
            m_ticket.merge(m_state.response.ticket, m_briroto, false, true);
        }
        return true;
    }

    private GBrirotoPrivate m_briroto;
    private GTicketPrivate m_ticket;
    private String m_ticketId;
    private TicketRefreshRequest.RequestState m_state;
}
