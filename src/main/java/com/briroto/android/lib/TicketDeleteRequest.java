/*
 * Takes the ticket id once at construction and builds the path from it. The base endpoint reads
 * the answer into the shared ServerResponse. process turns an "ok" status into a history refresh
 * and returns true; any other status returns false and leaves the history alone.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * Deletes one of our tickets: POST tickets/{id}/delete. Once the server agrees, the history is
 * fetched again so the ticket leaves it.
 */
class TicketDeleteRequest extends BaseEndpoint
{
    public TicketDeleteRequest(GBrirotoPrivate briroto, GTicket cticket)
    {
        m_briroto = briroto;
        m_ticketId = cticket.getId();
        // result and m_response name one object, so whatever is read into result is what process
        // checks.
        result = m_response = new ServerResponse();
    }

    @Override
    public void cancel()
    {
        // Both fields again point to one new, empty response.
        result = m_response = new ServerResponse();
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
        url.append("/delete");
        return false;
    }

    @Override
    public boolean process()
    {
        if (m_response.status.equals("ok"))
        {
            m_briroto.getHistoryManager().refresh();
            return true;
        }
        return false;
    }

    private GBrirotoPrivate m_briroto;
    private String m_ticketId;
    private ServerResponse m_response;
}
