/*
 * Callbacks for one WebSocket: state changes and text or binary messages, each naming the socket
 * it came from.
 */
package com.briroto.android.ws;

/**
 * Receives the events of a GWebSocket.
 */
public interface GWebSocketListener
{
    void connected(GWebSocket socket);

    void disconnected(GWebSocket socket);

    void failed(GWebSocket socket, int error);

    void messageReceived(GWebSocket socket, byte[] data);

    void messageReceived(GWebSocket socket, String message);
}
