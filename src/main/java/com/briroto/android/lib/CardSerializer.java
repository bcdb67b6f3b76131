package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Writes card tickets in the form CardDecoder reads: {"ticket_id","invite_code","reference"},
 * plus "card_member_id" for a request.
 */
class CardSerializer
{
    /**
     * A ticket shared into a card. Empty values are left out.
     */
    public static void serializeTicket(GCardTicketPrivate ticket, GPrimitive data)
    {
        putString(data, Helpers.staticString("ticket_id"), ticket.getTicketId());
        putString(data, Helpers.staticString("invite_code"), ticket.getInviteCode());
        putString(data, Helpers.staticString("reference"), ticket.getReference());
    }

    /**
     * A request to a card member: the ticket fields and the member asked.
     */
    public static void encodeTicket(GCardTicketPrivate cardTicket, GPrimitive pack)
    {
        serializeTicket(cardTicket, pack);
        putString(pack, Helpers.staticString("card_member_id"), cardTicket.getCardMemberId());
    }

    private static void putString(GPrimitive obj, String key, String value)
    {
        if (!Helpers.isEmpty(value))
        {
            obj.put(key, value);
        }
    }
}
