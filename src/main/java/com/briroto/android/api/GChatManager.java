package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * Chat rooms (one a channel) and the messages sent in them.
 */
public interface GChatManager extends GEventSink
{
    /**
     * Joins a channel and loads its messages.
     */
    void registerChannel(String channelName);

    /**
     * Leaves a channel.
     */
    void unregisterChannel(String channelName);

    /**
     * Returns the room of the given channel, or null.
     */
    GChatRoom getChatRoom(String chatRoomId);

    /**
     * Returns every joined room.
     */
    GArray<GChatRoom> getChatRoomList();

    /**
     * Posts a message to a channel.
     *
     * @param predefinedMessageId the id of the predefined message used, or -1.
     */
    void sendMessage(String message, String channelName, long predefinedMessageId);

    /**
     * Marks every message of the room as read.
     */
    void setRoomAsRead(String chatRoomId);

    /**
     * Loads the predefined messages of an organization from the server.
     *
     * @return false if the request could not be made.
     */
    boolean fetchPredefinedMessages(String organizationId);

    /**
     * Returns the predefined messages loaded for an organization, or null.
     */
    GArray<GPredefinedMessage> getPredefinedMessages(String organizationId);
}
