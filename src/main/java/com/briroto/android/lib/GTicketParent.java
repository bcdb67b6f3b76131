package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * The holder of a ticket (a user or the history), told when the ticket changes in a way that
 * concerns it.
 */
public interface GTicketParent extends GCommon
{
    void inviteRemoved(GTicket ticket, GInvite invite);

    void orderChanged();
}
