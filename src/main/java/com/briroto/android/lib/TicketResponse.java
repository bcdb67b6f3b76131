package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * What the server answers when a ticket changes hands: the ticket and the time the taker last
 * viewed it. The response part of the envelope is {"ticket":<ticket>,"last_view_time":ms}, with
 * the ticket in TicketDecoder's form.
 */
class TicketResponse
{
    public GTicketPrivate ticket;
    public long lastViewTime;

    /**
     * Envelope handler: the base reads result and meta and keeps the response part, which is
     * decoded once the envelope closes.
     */
    public static class RequestState extends JsonResponseHandler
    {
        public RequestState()
        {
            super(true, true);
            data = new TicketResponse();
        }

        @Override
        public boolean endObject(int depth)
        {
            if (1 == depth)
            {
                decodeResponse(getResponse());
            }
            return super.endObject(depth);
        }

        private void decodeResponse(GPrimitive response)
        {
            if (null == response)
            {
                return;
            }
            GPrimitive ticket = response.get(Helpers.staticString("ticket"));
            if (null != ticket)
            {
                data.ticket = TicketDecoder.decodeTicket(ticket, false);
            }
            data.lastViewTime = response.getLong(Helpers.staticString("last_view_time"));
        }

        public TicketResponse data;
    }
}
