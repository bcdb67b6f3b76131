package com.briroto.android.hal;

/**
 * Receives the events of a GSocket.
 */
public interface GSocketListener
{
    void connected(GSocket sender);

    void disconnected(GSocket sender);

    void failed(GSocket sender);

    void messageReceived(GSocket sender, byte[] buffer, int length);
}
