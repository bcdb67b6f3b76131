package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A ticket shared or requested on a card.
 */
public interface GCardTicket extends GCommon
{
    /**
     * Returns the id of the card member the ticket is for.
     */
    String getCardMemberId();

    String getInviteCode();
}
