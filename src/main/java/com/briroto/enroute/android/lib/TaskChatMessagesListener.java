package com.briroto.enroute.android.lib;

import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GTask;

/**
 * Listener for changes related to task chat messages
 *
 */
class TaskChatMessagesListener implements GEventListener
{
    /*******************************************************************************
     * Listener for Briroto events
     ******************************************************************************/

    /**
     * Construct the listener
     *
     * @param enRouteManager the EnRoute manager
     */
    public TaskChatMessagesListener(GEnRouteManagerPrivate enRouteManager)
    {
        // The listener registers itself on construction. stop must be called to unregister it;
        // both steps do nothing when no chat manager is available.
        _taskManager = (GTaskManagerPrivate) enRouteManager.getTaskManager();
        _chatManager = enRouteManager.getBriroto().getChatManager();
        if (_chatManager != null)
        {
            _chatManager.addListener(Helpers.wrapThis(this));
        }
    }

    /**
     * Stop listening
     */
    public void stop()
    {
        if (_chatManager != null)
        {
            _chatManager.removeListener(Helpers.wrapThis(this));
        }
    }

    /**
     * Helper to find the task in the task list with the given chat room id
     *
     * @param roomId the chat room id
     * @return the task, or null if none
     */
    private GTask findTaskForRoomId(String roomId)
    {
        if (roomId == null)
        {
            return null;
        }

        GArray<GTask> tasks = _taskManager.getTasks();
        // Linear scan that returns the first task whose chat room id equals roomId.
        for (int taskIndex = 0, length = tasks.length(); taskIndex < length; ++taskIndex)
        {
            GTask task = tasks.at(taskIndex);
            if (Helpers.safeEquals(task.getChatRoomId(), roomId))
            {
                return task;
            }
        }

        return null;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Only type 31 events with at least one bit of 0x15 set are handled. For these, extra is
        // taken to be the chat room id string.
        if (31 == type && 0 != (code & 0x15))
        {
            String roomId = (String) extra;
            GTask task = findTaskForRoomId(roomId);
            if (task != null)
            {
                Helpers.log(1, Helpers.staticString("TaskChatMessagesListener.eventsOccurred spreading task"));
                _taskManager.spreadTaskChatMessagesChanged(task);
            }
        }
    }

    /**
     * The object used to interact with the task list
     */
    private GTaskManagerPrivate _taskManager;

    /**
     * The chat manager the listener is listening to
     */
    private GChatManager _chatManager;
}
