/*
 * Builds a request for one card. The card id is read once, when the job is made, and goes into the
 * path as it is, without encoding.
 */
package com.briroto.android.lib;

/**
 * Ends our sharing on a card: POST cards/{id}/expire?activity=true.
 */
class ExpireCardJob extends Request
{
    public ExpireCardJob(ResponseListener listener, GCardPrivate card)
    {
        super(listener);
        m_cardId = card.getId();
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(m_cardId);
        // The activity flag is written into the path string itself, as fixed query text.
        url.append("/expire?activity=true");
        return true;
    }

    private String m_cardId;
}
