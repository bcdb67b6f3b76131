package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * One agent's session over an ordered task list; getActiveTask is the entry at getActiveTaskIndex.
 * getState gives a SESSION_STATE_* value, where 0 is unknown, and getCompletionReason gives a
 * SESSION_COMPLETION_REASON_* value. All times are epoch milliseconds.
 */
public interface GSession extends GCommon
{
    /**
     * Returns the unique identifier
     *
     * @return a unique identifier
     */
    long getId();

    /**
     * The agent linked to the session.
     * @return the identifier
     */
    long getAgentId();

    /**
     * Current state of the session.
     * @return current state
     */
    int getState();

    /**
     * Whether the session has been cancelled.
     * @return cancelled state
     */
    boolean isCancelled();

    /**
     * Short description of the session, if there is one
     * @return description
     */
    String getDescription();

    /**
     * The epoch time in milliseconds when the session was created.
     * @return the creation time
     */
    long getCreatedTime();

    /**
     * The epoch time in milliseconds when the session was started.
     * @return the start time
     */
    long getStartTime();

    /**
     * The epoch time in milliseconds when the session was completed or cancelled.
     * @return the completion time
     */
    long getCompletedTime();

    /**
     * Current ETA to the base.
     * @return the destination ETA in milliseconds
     */
    long getEtaToBase();

    /**
     * The organization the session belongs to.
     * @return the org id
     */
    long getOrgId();

    /**
     * The child task that is currently active.
     * @return the active task
     */
    GTask getActiveTask();

    /**
     * The index of the child task that is currently active.
     * @return the index
     */
    int getActiveTaskIndex();

    /**
     * The task that makes up this session
     * @return array of tasks
     */
    GArray<GTask> getTasks();

    /**
     * Info on why the session was completed.
     * @return reason
     */
    int getCompletionReason();

    /**
     * The operation of the task being worked on, whose ticket the agent shares.
     * @return the operation, or null
     */
    GOperation getOperation();
}
