/*
 * Request that sends a card ticket to the card's request endpoint with activity enabled. The
 * constructor captures the card id and the ticket. url builds the path from the id, and post
 * encodes the ticket into a fresh primitive and returns it as JSON.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CardActivityRequest2 extends Request
{
    /*----------------*/
    /* Private Memory */
    /*----------------*/
    private String cardId;
    private GCardManagerPrivate cardManager;
    private GCardTicketPrivate cardTicket;

    public CardActivityRequest2(ResponseListener listener, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        this.listener = listener;

        this.cardId = card.getId();
        this.cardTicket = cardTicket;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // For card id abc, the path becomes cards/abc/request?activity=true.
        url.append("cards/");
        url.append(cardId);
        url.append("/request?activity=true");
        return true;
    }

    @Override
    public String post()
    {
        GPrimitive pack = CoreFactory.createPrimitive(2);
        CardSerializer.encodeTicket(cardTicket, pack);
        return JsonSerializer.toString(pack);
    }
}
