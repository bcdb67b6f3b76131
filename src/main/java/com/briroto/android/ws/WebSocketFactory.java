/*
 * Each call hands out a new WebSocketClient as a GWebSocket.
 */
package com.briroto.android.ws;

/**
 * Creates WebSocket connections.
 */
public class WebSocketFactory
{
    public static GWebSocket createWebSocket()
    {
        return new WebSocketClient();
    }
}
