/*
 * Declares the task operations: finding and listing tasks, per-task travel mode and phase,
 * starting tasks, completing operations, creating tasks, sending messages, refreshing, manual sort
 * order and metadata updates. It extends GSource, so implementations also act as a listener
 * source.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.toolbox.listener.GSource;

public interface GTaskManager extends GSource
{
    GTask findTaskById(long id);

    GArray<GTask> getTasks();

    void setFetchCompletedTasks(boolean fetchCompleted);
    void setAutoStartTasksAfterAutoCompletion(boolean autoStartsNextTask);

    String getTravelModeForTask(GTask task);
    void setTravelModeForTask(GTask task, String travelMode);

    boolean setTaskPhase(GTask task, String target_phase);

    boolean startTask(GTask task);
    /**
     * This overload takes the travel mode as an int, while getTravelModeForTask and
     * setTravelModeForTask use a String.
     */
    boolean startTask(GTask task, int travel_mode);

    GArray<GOperation> getActiveOperations();
    GOperation findOperationByTicket(GTicket ticket);
    boolean completeOperation(GOperation operation);
    /**
     * Same as the one-argument form, with an int result passed along with the completion.
     */
    boolean completeOperation(GOperation operation, int result);
    boolean createTask(GPrimitive task, boolean fetchImmediately);
    boolean sendMessage(GTask task, String message);
    boolean sendMessage(GTask task, String message, long msec);
    void refresh();

    GArray<GTask> getPendingTasks();

    void saveManualSortOrder(GPrimitive task);
    GPrimitive getManualSortOrder();
    void updateTaskConfirmationImages(long taskId, GPrimitive task);
    void addOrUpdateMetadataItem(GTask task, String key, GPrimitive data);
}
