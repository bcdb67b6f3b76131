package com.briroto.android.lib;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;

/**
 * Library-side view of the history manager: server sync and ticket completion.
 */
public interface GHistoryManagerPrivate extends GHistoryManager
{
    void syncFresh();
    void syncedWithServer(InternalStructs.TicketList list, boolean includeInvites);
    void setLastViewTime(long lastViewTime);
    void orderChanged();

    boolean isActive(GTicket ticket, long now);
    void completeTicket(GTicketPrivate ticket);
    void completePending();
}
