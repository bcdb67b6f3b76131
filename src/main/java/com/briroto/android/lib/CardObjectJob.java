package com.briroto.android.lib;

import com.briroto.android.lib.json.JsonSerializer;

/**
 * Job for sending a CardObject back to the server
 */
class CardObjectJob extends Request
{
    /**
     * Constructor.
     */
    public CardObjectJob(ResponseListener listener, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        // Save listener and card object
        this.listener = listener;
        this._card = card;
        this._cardObject = cardObject;
    }

    /**
     * Provides card object form data.
     */
    public String post()
    {
        // The body is the card object's data serialized as JSON, built anew on each call.
        return JsonSerializer.toString(_cardObject.getData());
    }

    /**
     * Provides HTTP URL.
     */
    public boolean url(StringBuilder url)
    {
        // Init path and start params
        url.append("cards/");
        url.append(_card.getId());
        // The path is cards/<card id>/objects, and activity=true is always sent.
        url.append("/objects?activity=true");

        return true;
    }

    /**
     * Returns NetReq methodType.
     */
    public int methodType()
    {
        return 2;
    }

    //-----Member Variables-------------------------------------------------------------------------

    private GCardPrivate _card;
    private GCardObjectPrivate _cardObject;
}
