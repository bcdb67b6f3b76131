package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * While a handoff session runs, hands every active ticket of ours over to the handoff provider:
 * the ticket's ownership is set to the provider id with data naming the handoff source and the
 * provider profile. Tickets present at start are handled at once, later ones as the briroto
 * reports them added or changed.
 */
class TicketDetector implements GTicketDetector
{
    public TicketDetector(GBrirotoPrivate briroto, GPrimitive profile, String handoffProvider, String providerId)
    {
        m_briroto = briroto;
        m_profile = profile;
        m_handoffProvider = handoffProvider;
        m_providerId = providerId;
    }

    @Override
    public void start()
    {
        m_started = true;

        // Hand off what is already there.
        GArray<GTicket> tickets = m_briroto.getHistoryManager().getTickets();
        int count = tickets.length();
        for (int ii = 0; ii < count; ++ii)
        {
            checkTicket(tickets.at(ii));
        }
    }

    public void stop()
    {
        m_started = false;
    }

    /**
     * Platform events (type 1) with the ticket added (0x8000) or changed (0x20000) bit carry the
     * ticket.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object extra)
    {
        if (!m_started || (1 != type) || (0 == (events & (0x8000 | 0x20000))))
        {
            return;
        }
        if (extra instanceof GTicket)
        {
            checkTicket((GTicket)extra);
        }
    }

    /**
     * Only our own active tickets that are not with this provider yet are handed off.
     */
    private void checkTicket(GTicket ticket)
    {
        GTicketPrivate ticketPrivate = (GTicketPrivate)ticket;
        if (!ticketPrivate.isActive() || Helpers.safeEquals(m_providerId, ticketPrivate.getProviderId()))
        {
            return;
        }

        Debug.log(1, "[TicketDetector] Handing off ticket " + Helpers.safeStr(ticketPrivate.getId()));

        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("source"), m_handoffProvider);
        if (null != m_profile)
        {
            data.put(Helpers.staticString("profile"), m_profile);
        }
        ticketPrivate.setOwnership(m_providerId, data);
    }

    private GBrirotoPrivate m_briroto;
    private GPrimitive m_profile;
    private String m_handoffProvider;
    private String m_providerId;
    private boolean m_started;
}
