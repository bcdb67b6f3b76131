package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * A ticket shared on a card (or asked for): which card and member, the ticket's id or invite code
 * and the card's reference for it, and the ticket itself once it is known (CardInviteTask).
 */
class CardTicketImpl implements GCardTicketPrivate
{
    public CardTicketImpl()
    {
    }

    @Override
    public void setCardId(String cardId)
    {
        _cardId = cardId;
    }

    @Override
    public String getCardMemberId()
    {
        return _cardMemberId;
    }

    public void setCardMemberId(String cardMemberId)
    {
        _cardMemberId = cardMemberId;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public void setInviteCode(String inviteCode)
    {
        _inviteCode = inviteCode;
    }

    @Override
    public String getReference()
    {
        return _reference;
    }

    public void setReference(String reference)
    {
        _reference = reference;
    }

    @Override
    public String getTicketId()
    {
        return _ticketId;
    }

    @Override
    public void setTicketId(String ticketId)
    {
        _ticketId = ticketId;
    }

    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    @Override
    public void setTicket(GTicketPrivate ticket)
    {
        _ticket = ticket;
        if ((null != ticket) && (null != ticket.getId()))
        {
            _ticketId = ticket.getId();
        }
    }

    private String          _cardId;
    private String          _cardMemberId;
    private String          _inviteCode;
    private String          _reference;
    private String          _ticketId;
    private GTicketPrivate  _ticket;
}
