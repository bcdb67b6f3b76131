package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The messages of one chat channel.
 */
public interface GChatRoom extends GCommon
{
    /**
     * Returns the channel name.
     */
    String getName();

    /**
     * Returns the messages, oldest first.
     */
    GArray<GChatMessage> getChatMessages();

    /**
     * Returns the highest sequence number of the messages in the room.
     */
    long getSequenceNumber();

    /**
     * Returns the sequence number of the last message read.
     */
    long getLastReadSequenceNumber();
}
