package com.briroto.android.hal;

import com.briroto.android.api.GChatMessage;

/**
 * Receives the chat messages arriving on a subscribed Pusher channel.
 */
public interface GPusherListener
{
    void messageReceived(String channelName, GChatMessage message);
}
