/*
 * Adds lifecycle, an active flag, connection and sync state, and message sending and delivery to
 * the public chat manager.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GChatMessage;

/**
 * Library-side view of the chat manager.
 */
public interface GChatManagerPrivate extends GChatManager
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);

    boolean isConnected();
    boolean isSynced();
    void sendMessage(String chatMessage, String roomId);
    /**
     * Inbound path for a room: a room id and a parsed message, against sendMessage's room id and
     * raw text.
     */
    void spreadMessageReceived(String roomId, GChatMessage message);
}
