package com.briroto.android.lib;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Polls for tickets that changed since the last poll (ours and those we were invited to) when no
 * location upload does it: GET tickets/refresh?since={ms}[&expired=true][&siblings=true]
 * [&viewers=true]. A forced refresh asks for everything (since=0). The answer is a ticket
 * response, as for the location and data uploads.
 */
class InvitesRefreshRequest extends BaseEndpoint
{
    /**
     * Answer carrying changed tickets: {"result":"ok","response":{"tickets":[ticket..]},
     * "meta":{"time":ms}}. Each ticket object is complete (properties and invites).
     */
    public static class TicketResponse extends JsonResponseHandler
    {
        public TicketResponse(boolean inviteViewersTracking)
        {
            m_viewers = inviteViewersTracking;
        }

        /**
         * A ticket object opens inside the "tickets" array; its fields go to a ticket handler.
         */
        @Override
        public boolean startObject(int depth)
        {
            if ((4 == depth) && m_inTickets)
            {
                commitCurrentTicket();
                m_currentItem = new TicketDecoder.TicketHandler(parser);
                parser.pushHandler(m_currentItem, 1);
            }
            return true;
        }

        @Override
        public boolean startArray(int depth)
        {
            if (3 == depth)
            {
                m_inTickets = key.equals("tickets");
            }
            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            if (3 == depth)
            {
                commitCurrentTicket();
                m_inTickets = false;
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            // Only the envelope's own fields; the ticket fields go to the ticket handlers.
            if (depth <= 2)
            {
                return super.primitive(depth, value);
            }
            return true;
        }

        private void commitCurrentTicket()
        {
            if (null == m_currentItem)
            {
                return;
            }
            GTicket ticket = m_currentItem.ticket;
            m_currentItem = null;
            if (!Helpers.isEmpty(ticket.getId()))
            {
                tickets.addElement((GTicketPrivate)ticket);
            }
        }

        /** Changed tickets, in the order received. */
        public GVector<GTicketPrivate> tickets = new GVector<GTicketPrivate>();

        private TicketDecoder.TicketHandler m_currentItem;
        private boolean m_inTickets = false;
        private boolean m_viewers;
    }

    public InvitesRefreshRequest(GBrirotoPrivate briroto, boolean force)
    {
        m_briroto = briroto;
        m_force = force;
        m_siblings = briroto.areSiblingTicketsAllowed();
        m_viewers = briroto.isInviteViewersTrackingEnabled();
        m_since = force ? 0 : briroto.getTicketProtocol().getLastInviteRefreshTime();
        result = m_response = new TicketResponse(m_viewers);
    }

    /**
     * Merges the tickets of an answer into the ones we hold. A ticket of ours that we do not know
     * yet makes the history fetch its list again.
     */
    public static void applyResponse(GBrirotoPrivate briroto, TicketResponse resp)
    {
        GHistoryManager history = briroto.getHistoryManager();
        boolean refresh = false;
        for (int ii = 0, count = resp.tickets.size(); ii < count; ++ii)
        {
            GTicketPrivate received = resp.tickets.elementAt(ii);
            GTicketPrivate ticket = (GTicketPrivate)history.findTicketByTicketId(received.getId());
            if ((null == ticket) && !Helpers.isEmpty(received.getCode()))
            {
                ticket = (GTicketPrivate)briroto.getUserManager().findTicketByInviteCode(received.getCode());
            }

            if (null != ticket)
            {
                ticket.merge(received, briroto, true, true);
            }
            else if (received.isMine())
            {
                refresh = true;
            }
            else
            {
                Debug.log(2, "[InvitesRefreshRequest] not watching ticket " + received.getId());
            }
        }

        if (refresh)
        {
            history.refresh();
        }
    }

    /**
     * As applyResponse, and the answer's server time becomes the start of the next poll.
     */
    public static void applyTicketResponse(GBrirotoPrivate briroto, TicketResponse pendingResult)
    {
        applyResponse(briroto, pendingResult);
        if (0 != pendingResult.time)
        {
            briroto.getTicketProtocol().setLastInviteRefreshTime(pendingResult.time);
        }
    }

    //---------------------------------------------------------------------------------------------
    // GApiEndpoint
    //---------------------------------------------------------------------------------------------

    @Override
    public void cancel()
    {
        result = m_response = new TicketResponse(m_viewers);
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/refresh?since=");
        url.append(m_since);
        if (0 != m_since)
        {
            url.append("&expired=true");
        }
        if (m_siblings)
        {
            url.append("&siblings=true");
        }
        if (m_viewers)
        {
            url.append("&viewers=true");
        }
        return true;
    }

    @Override
    public boolean process()
    {
        if (m_response.status.equals("ok"))
        {
            applyTicketResponse(m_briroto, m_response);
            return true;
        }
        return false;
    }

    /**
     * One poll in the queue is enough; a forced one takes the place of one that is not.
     */
    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        if (!(endpoint instanceof InvitesRefreshRequest))
        {
            return 0;
        }
        return (((InvitesRefreshRequest)endpoint).m_force && !m_force) ? 2 : 4;
    }

    private GBrirotoPrivate m_briroto;
    private TicketResponse m_response;
    private boolean m_force;
    private boolean m_siblings;
    private boolean m_viewers;
    private long m_since;
}
