package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Fetches the favorites as the server holds them: GET users/self/favorites, answering
 * {"version":..,"blob":{..}}. Local changes not yet posted are replayed on top of them.
 */
class FavoritesVersionRequest extends BaseEndpoint
{
    public FavoritesVersionRequest(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        result = m_response = new ServerResponse(true, false);
    }

    @Override
    public void cancel()
    {
        result = m_response = new ServerResponse(true, false);
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/self/favorites");
        return false;
    }

    @Override
    public boolean process()
    {
        if (!m_response.status.equals("ok"))
        {
            return false;
        }

        GPrimitive data = m_response.getBody();
        if ((null == data) || !data.isObject())
        {
            return false;
        }
        GPrimitive blob = data.get(Helpers.staticString("blob"));
        if ((null == blob) || !blob.isObject())
        {
            blob = new Primitive(2);
        }

        // No local operation is in the server's copy yet (operation indexes start at 0).
        GFavoritesManagerPrivate manager = m_briroto.getFavoritesManager();
        manager.updateFavorites(blob, data.getString(Helpers.staticString("version")), -1);
        return true;
    }

    /**
     * One fetch in the queue is enough.
     */
    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        return (endpoint instanceof FavoritesVersionRequest) ? 4 : 0;
    }

    private GBrirotoPrivate m_briroto;
    private ServerResponse m_response;
}
