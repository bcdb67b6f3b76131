package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Joins a card with an invite code: POST cards/invites/{code}/join, with ?card_id={id} when the
 * card is already known. The answer is the card ({"type":"card",..}) or our new membership
 * ({"type":"card_member",..}).
 */
class CardInviteRequest extends Request
{
    public CardInviteRequest(ResponseListener listener, String inviteCode, String cardId)
    {
        super(listener);
        m_inviteCode = inviteCode;
        m_cardId = cardId;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/invites/");
        url.append(Helpers.urlEncode(m_inviteCode));
        url.append("/join");
        if (!Helpers.isEmpty(m_cardId))
        {
            url.append("?card_id=");
            url.append(m_cardId);
            return true;
        }
        return false;
    }

    private String m_inviteCode;
    private String m_cardId;
}
