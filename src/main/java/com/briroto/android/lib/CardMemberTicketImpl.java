package com.briroto.android.lib;

/**
 * A member together with a card ticket of theirs, as handed to listeners of a member (a request
 * that was declined, see CardSync2).
 */
class CardMemberTicketImpl implements GCardMemberTicketPrivate
{
    public CardMemberTicketImpl()
    {
    }

    @Override
    public void setCardMember(GCardMemberPrivate member)
    {
        _member = member;
    }

    @Override
    public void setCardTicket(GCardTicketPrivate ticket)
    {
        _ticket = ticket;
    }

    private GCardMemberPrivate  _member;
    private GCardTicketPrivate  _ticket;
}
