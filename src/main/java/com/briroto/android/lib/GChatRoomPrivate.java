/*
 * Lets the library name a chat room, add messages, mark it read and merge another room into it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;

/**
 * Library-side view of a chat room.
 */
public interface GChatRoomPrivate extends GChatRoom
{
    void setName(String name);
    void addMessage(GChatMessage message);
    void markAsRead();
    /**
     * Takes the concrete ChatRoomImpl rather than an interface.
     */
    void merge(ChatRoomImpl chatRoom);
}
