/*
 * A request that serializes a card ticket to JSON as its body and sends it to the card's ticket
 * path with activity=true. The card ID is captured at construction, but the ticket is serialized
 * only when post() runs.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CardTicketJob extends Request
{
    public CardTicketJob(ResponseListener listener, GCardPrivate card, GCardTicketPrivate ticket)
    {
        // Save listener and card's ID
        this.listener = listener;
        this._cardId = card.getId();
        this._ticket = ticket;
    }

    @Override
    public String post()
    {
        // Serialize ticket
        GPrimitive data = CoreFactory.createPrimitive(2);
        // The ticket is read at this point, so any changes made to it before post() runs are
        // included in what is sent.
        CardSerializer.serializeTicket(_ticket, data);

        return JsonSerializer.toString(data);
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // Init path and start params
        url.append("cards/");
        url.append(_cardId);
        url.append("/ticket?activity=true");

        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    //-----Member Variables-------------------------------------------------------------------------

    private String _cardId;
    private GCardTicketPrivate _ticket;
}
