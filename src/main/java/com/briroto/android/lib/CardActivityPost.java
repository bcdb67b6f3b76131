/*
 * Posts a card event as a JSON object with "event" and "data" keys to cards/<id>/activity, using
 * methodType 2, the same value as BaseEndpoint.TYPE_POST.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class CardActivityPost
        extends Request
{
    public CardActivityPost(Request.ResponseListener listener,
                            GCardPrivate card,
                            String event,
                            GPrimitive data)
    {
        this.listener = listener;
        // Only the id is kept, so the card object itself is not referenced after construction.
        m_cardId = card.getId();
        m_event = event;
        m_data = data;
    }

    @Override
    public String post()
    {
        // Sized for the two keys put below.
        GPrimitive json = new Primitive(2);
        json.put(Helpers.staticString("event"), m_event);
        json.put(Helpers.staticString("data"), m_data);

        return JsonSerializer.toString(json);
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(m_cardId);
        // The path already opens a query string, so url returns true and any later parameter
        // starts with '&'.
        url.append("/activity?activity=true");

        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private String m_cardId;
    private String m_event;
    private GPrimitive m_data;
}
