package com.briroto.android.hal;

/**
 * Connection to the Pusher service and its channel subscriptions.
 */
public interface GPusherWrapper
{
    void connect(String appKey, String appDeployment, GPusherListener listener);

    void disconnect();

    boolean isConnected();

    void subscribe(String channelName);

    void unsubscribe(String channelName);
}
