/*
 * Internal task manager contract with start/stop and isStarted, loading or replacing the task
 * list, and phase changes and extension. Its spread methods announce ticket transfers and
 * destination, route, duration and travel-mode changes, as well as task chat and card-message
 * changes and card-message status events.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;

public interface GTaskManagerPrivate extends GTaskManager {
    public void spreadTicketTransferred(GTicket ticket);
    public void spreadTicketDestinationChanged(GTicket ticket);
    public void spreadTicketRouteChanged(GTicket ticket);

    public void spreadTicketDurationChanged(GTicket ticket);

    public void spreadTicketTravelModeChanged(GTicket ticket);

    public void operationTicketChanged(GOperation operation, GTicket ticket);

    public void onAutoCompletion();

    public void ticketPhaseChanged(GTicket ticket, String ticketId);

    public boolean setTaskPhaseExtended(GTask task, String phase, boolean extend);

    public void replaceTasks(GArray<GTask> tasks);

    public void loadTasks();

    public boolean start();
    public void stop();

    void platformWasSynced();

    boolean isStarted();

    void spreadTasksChanged();

    void spreadTaskChatMessagesChanged(GTask task);

    /**
     * Unlike the surrounding spread methods, this is a query that returns the card messages for
     * the given task.
     */
    GCardMessages getCardMessagesForTask(GTask task);

    void spreadTaskCardMessagesChanged(GTask task);

    void spreadTaskCardMessageStatusEvent(String messageId, String status);
}
