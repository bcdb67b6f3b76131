package com.briroto.android.lib;

/**
 * Fetches one card: GET cards/{id}, with initial=true for the first fetch, force=true to bypass
 * the server's cache and silent=true when the fetch is not to be recorded as activity. The answer
 * is the card object.
 */
class CardFetchRequest extends Request
{
    public CardFetchRequest(ResponseListener listener, String cardId, boolean initialFlag, boolean forceFlag, boolean silentFlag)
    {
        super(listener);
        m_cardId = cardId;
        m_initial = initialFlag;
        m_force = forceFlag;
        m_silent = silentFlag;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(m_cardId);
        boolean query = false;
        if (m_initial)
        {
            url.append("?initial=true");
            query = true;
        }
        if (m_force)
        {
            url.append(query ? '&' : '?');
            url.append("force=true");
            query = true;
        }
        if (m_silent)
        {
            url.append(query ? '&' : '?');
            url.append("silent=true");
            query = true;
        }
        return query;
    }

    private String m_cardId;
    private boolean m_initial;
    private boolean m_force;
    private boolean m_silent;
}
