/*
 * Library-side view of a ticket shared on a card. It holds card and member ids, an invite code, a
 * reference string, and the linked ticket with its id.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GTicket;

/**
 * Library-side view of a ticket shared on a card.
 */
public interface GCardTicketPrivate extends GCardTicket
{
    void setCardId(String cardId);
    void setCardMemberId(String cardMemberId);
    void setInviteCode(String inviteCode);
    String getReference();
    void setReference(String reference);

    String getTicketId();
    void setTicketId(String ticketId);
    GTicket getTicket();
    /**
     * Accepts only GTicketPrivate, while getTicket hands back the public GTicket.
     */
    void setTicket(GTicketPrivate ticket);
}
