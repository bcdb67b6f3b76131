package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Records the messages sent with tickets (TicketProtocol.prepareMessageProperty).
 */
public interface GMessagesManager extends GCommon
{
    void addMessage(String message);
}
