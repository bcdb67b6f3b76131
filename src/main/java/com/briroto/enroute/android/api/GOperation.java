package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Operations representing actions performed by the agent on a task.
 */
public interface GOperation extends GCommon
{
    /**
     * The unique identifier of the operation.
     * @return the id
     */
    long getId();

    /**
     * The time the operation was started
     * @return the epoch time in milliseconds
     */
    long getStartTime();

    /**
     * The current state of the operation
     * @return the state
     */
    int getState();

    /**
     * The identifier of the task executing the operation.
     * @return the task id
     */
    long getTaskId();

    /**
     * The briroto ticket associated with the operation.
     * @return the task ticket
     */
    GTicket getTicket();

    /**
     * Sets the ETA of the operation's ticket.
     * @param eta the eta in milliseconds
     */
    void setTicketEta(long eta);

    /**
     * Marks the operations ticket to show up on a glympsed view.
     *
     * @param visibility visibility setting, <code>"self"</code>, <code>"all"</code>, or <code>"none"</code>
     */
    void setTicketVisible(String visibility);

    /**
     * Indicates if the ticket is currently marked as visible on an account's briroto view.
     * @return true if the ticket shows up as visible.
     */
    boolean isTicketVisible();

    /**
     * Returns the ticket id.
     * @return ticket id
     */
    String getTicketId();

    /**
     * Returns the invite code associated with the task and this operation
     * @return the code
     */
    String getInviteCode();

    /**
     * Returns the default GInvite code invite url associated with the task and this operation
     * @return the url
     */
    String getInviteUrl();

    /**
     * Applies the list of metadata elements to it's associated ticket
     * @param metadata metadata to apply
     */
    void applyTicketMetadata(GArray<GPrimitive> metadata);
}
