/*
 * Tells the XoA layer to monitor a ticket only when three lookups succeed: the task manager maps
 * the ticket to an operation, the operation's task id resolves to a task, and that task's phase
 * equals the live phase constant. Any missing link yields false.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;

class XoAListener implements GXoAListener
{
    public XoAListener(GEnRouteManagerPrivate mgr)
    {
        // The manager is held for the listener's lifetime and is queried anew on each call.
        _enRouteManager = mgr;
    }

    @Override
    public boolean shouldMonitorTicket(GTicket ticket)
    {
        final GTaskManager taskManager = _enRouteManager.getTaskManager();
        final GOperation operation = taskManager.findOperationByTicket(ticket);
        if (operation == null) {
            return false;
        }
        final GTask task = taskManager.findTaskById(operation.getTaskId());
        if (task == null) {
            return false;
        }
        if (task.getPhase().equals(EnRouteConstants.PHASE_PROPERTY_LIVE())) {
            return true;
        }
        else {
            return false;
        }
    }

    private GEnRouteManagerPrivate _enRouteManager;
}
