package com.briroto.android.ws;

import com.briroto.android.core.GHandler;

/**
 * A WebSocket connection. Messages and state changes go to the listener given to open, posted on
 * the data and state handlers.
 */
public interface GWebSocket
{
    void close();

    void open(String url, GWebSocketListener listener);

    void send(byte[] data);

    void send(String message);

    void setDataHandler(GHandler handler);

    void setStateHandler(GHandler handler);

    void validateUtf8(boolean enable);
}
