package com.briroto.android.lib;

/**
 * Adds a recipient to one of our tickets: POST tickets/{id}/invite. The ticket hears of the invite
 * as created (to be sent by the app), sent, or failed.
 */
class InviteRequest extends InviteRequestBase
{
    public InviteRequest(GTicketPrivate ticket, GInvitePrivate invite, GBrirotoPrivate briroto)
    {
        m_ticket = ticket;
        m_ticketId = ticket.getId();
        m_priority = 4;
        m_carrier_error = 4096;
        m_app_error = 8192;
        m_share_error = 65536;
        m_invite = invite;
        m_briroto = briroto;
        m_contact = invite.getMessage();

        initRequest();
    }

    @Override
    public void appendUrl(StringBuilder builder)
    {
        builder.append("tickets/");
        builder.append(m_ticketId);
        builder.append("/invite");
    }

    private String m_ticketId;
}
