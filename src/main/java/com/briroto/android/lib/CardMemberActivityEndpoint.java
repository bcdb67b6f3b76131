/*
 * Addresses one card member at cards/<cardId>/members/<memberId>?activity=true, taking both ids
 * from the card and member objects it was given. url returns true because it appends a query
 * string.
 */
package com.briroto.android.lib;

class CardMemberActivityEndpoint extends Request
{
    public CardMemberActivityEndpoint (ResponseListener responseListener, GCardPrivate card, GCardMemberPrivate member)
    {
        listener = responseListener;

        m_card = card;
        m_member = member;
    }

    @Override
    public int methodType()
    {
        return 4;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("cards/");
        sb.append(m_card.getId());
        sb.append("/members/");
        sb.append(m_member.getId());
        sb.append("?activity=true");

        return true;
    }

    private GCardPrivate m_card;
    private GCardMemberPrivate m_member;
}
