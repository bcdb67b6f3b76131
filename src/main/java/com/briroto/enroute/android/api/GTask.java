/*
 * Read-only view of a task: its ids, state and phase, arrays of tags, metadata and confirmation
 * images, the operation and ticket it belongs to, its agent, and its due, arrival and completion
 * times.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GTask extends GCommon
{
    long getId();
    String getDescription();
    String getCardId();
    String getForeignId();
    String getChatRoomId();
    int getState();
    String getPhase();
    GArray<GPrimitive> getTags();
    GArray<GPrimitive> getMetadata();
    GArray<GPrimitive> getConfirmationImages();
    GOperation getOperation();
    GTicket getTicket();
    long getAgentId();
    long getDueTime();
    long getArrivedTime();
    long getCompletedTime();
}
