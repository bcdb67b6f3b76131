package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A card member paired with a ticket request, passed along with request events.
 */
public interface GCardMemberTicketPrivate extends GCommon
{
    void setCardMember(GCardMemberPrivate member);

    void setCardTicket(GCardTicketPrivate ticket);
}
