package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GSession;

/**
 * Class responsible for synchronizing sessions' tickets with those on the history manager.
 */
class SessionTickets implements GEventListener
{
    public SessionTickets(GEnRouteManagerPrivate enRouteManager)
    {
        _enRouteManager = enRouteManager;
    }

    /**
     * Synchronizes session tickets with those on the history manager.
     * @param enRouteManager  Our ERM object.
     */
    public static void sync(GEnRouteManagerPrivate enRouteManager)
    {
        GBriroto briroto = enRouteManager.getBriroto();
        // If history is already synced, sync right away. Otherwise wait for the synced progress
        // event, since tickets cannot be looked up before then.
        if (briroto.getHistoryManager().isSynced()) {
            syncNow(enRouteManager);
        } else {
            // The listener keeps the manager so it can run the sync when the event arrives.
            briroto.addListener(new SessionTickets(enRouteManager));
        }
    }

    /**
     * Actually synchronize session tickets with those on the history manager. We do this by looping
     * through the sessions in the session manager, then for each session we look up the corresponding
     * ticket in the history manager, and update the session as needed.
     * @param enRouteManager  Our ERM object.
     */
    private static void syncNow(GEnRouteManagerPrivate enRouteManager)
    {
        GHistoryManager historyManager = enRouteManager.getBriroto().getHistoryManager();
        for (GSession session : enRouteManager.getSessionManager().getSessions()) {
            GOperation operation = session.getOperation();
            if (operation == null) {
                continue;
            }

            // Find existing ticket.
            GTicket oldTicket = operation.getTicket();
            GTicket newTicket = historyManager.findTicketByTicketId(operation.getTicketId());
            // This is a reference comparison. It skips sessions whose ticket is unchanged,
            // including when both are null.
            if (oldTicket == newTicket) {
                continue;
            }

            // Make sure operation is updated properly.
            GOperationPrivate operationPrivate = (GOperationPrivate)operation;
            // The operation gets its new ticket before the task manager is told, so the
            // notification sees the updated state.
            operationPrivate.setTicket(newTicket);

            // Notify the task manager of the ticket change.
            GTaskManagerPrivate taskManager = (GTaskManagerPrivate)enRouteManager.getTaskManager();
            taskManager.operationTicketChanged(operation, newTicket);
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
    {
        // Progress event (type 1) with the synchronized bit (0x20) set.
        if ((1 == type) && (0 != (0x20 & code))) {
            // The listener runs once and then removes itself.
            briroto.removeListener(this);
            syncNow(_enRouteManager);
        }
    }

    private GEnRouteManagerPrivate _enRouteManager;
}
