/*
 * Wraps a web socket so that it reconnects by itself: open() creates a socket through
 * WebSocketFactory, and whenever that socket disconnects or fails, the inner listener tells the
 * caller's listener and posts a RetryTimer on the handler with a delay from BackOff, whose run()
 * builds a new socket. A successful connect resets the back-off. The caller's listener receives
 * this channel rather than the underlying socket, and close() ends the cycle by cancelling any
 * pending retry and dropping the listener.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.ws.GWebSocket;
import com.briroto.android.ws.GWebSocketListener;
import com.briroto.android.ws.WebSocketFactory;

public class PersistentChannel implements GWebSocket
{
    /**
     * active is cleared by close() so a second close does nothing; opened is never cleared, so
     * each instance can be opened only once.
     */
    private boolean active = false;
    private boolean opened = false;
    private String url;
    private GWebSocketListener listener;
    private GWebSocket socket;
    private boolean utf8 = false;
    private GHandler handler;
    private GHandler dataHandler;
    private GHandler stateHandler;
    /**
     * Non-null only while a retry is pending; disconnected() checks it so a failure followed by a
     * disconnect schedules one retry, not two.
     */
    private RetryTimer retryTimer;
    private BackOff backOff;
    protected boolean connected = false;

    private static class RetryTimer implements Runnable
    {
        public RetryTimer(PersistentChannel channel)
        {
            _channel = channel;
        }

        @Override
        public void run()
        {
            Debug.log(3, "PersistedChannel.RetryTimer.run");
            _channel.performRetry();
        }

        private PersistentChannel _channel;
    }

    private static class ChannelListener implements GWebSocketListener
    {
        public ChannelListener(PersistentChannel channel)
        {
            _channel = channel;
        }

        // GWebSocketListener
        @Override
        public void connected(GWebSocket socket)
        {
            // After close() the listener is null, so late callbacks from the old socket are
            // ignored here and in the other callbacks.
            if (null == _channel.listener) {
                return;
            }

            _channel.connected = true;
            _channel.backOff.reset();
            _channel.listener.connected(_channel);
        }

        @Override
        public void disconnected(GWebSocket socket)
        {
            if (null == _channel.listener) {
                return;
            }

            if (null == _channel.retryTimer) {
                _channel.connected = false;
                _channel.scheduleRetry();
            }
        }

        @Override
        public void failed(GWebSocket socket, int error)
        {
            disconnected(socket);
        }

        @Override
        public void messageReceived(GWebSocket socket, String message)
        {
            if (null != _channel.listener) {
                _channel.listener.messageReceived(_channel, message);
            }
        }

        @Override
        public void messageReceived(GWebSocket socket, byte[] data)
        {
            if (null != _channel.listener) {
                _channel.listener.messageReceived(_channel, data);
            }
        }

        private PersistentChannel _channel;
    }

    public PersistentChannel(GHandler handler)
    {
        this.handler = handler;
        backOff = new BackOff();
    }

    private void connect()
    {
        // Each attempt builds a brand-new socket with the UTF-8 flag current at that moment, so
        // validateUtf8 after open() only affects later reconnects.
        socket = WebSocketFactory.createWebSocket();
        socket.validateUtf8(utf8);
        socket.open(url, new ChannelListener(Helpers.wrapThis(this)));
        // open() makes fresh handlers, so the stored ones are applied after it.
        if (null != dataHandler) {
            socket.setDataHandler(dataHandler);
        }
        if (null != stateHandler) {
            socket.setStateHandler(stateHandler);
        }
    }

    //===========================================================
    //  GWebSocket
    //===========================================================
    @Override
    public void close()
    {
        if (!active) {
            return;
        }

        active = false;

        if (null != socket) {
            socket.close();
            socket = null;
        }

        if(null != retryTimer) {
            handler.cancel(retryTimer);
        }

        this.retryTimer = null;
        this.listener = null;
    }

    protected void scheduleRetry()
    {
        // Needs a non-null listener; ChannelListener only calls this after checking for one.
        socket = null;
        listener.disconnected(Helpers.wrapThis(this));
        retryTimer = new RetryTimer(Helpers.wrapThis(this));
        // The delay comes from BackOff; ChannelListener.connected resets it once a connection
        // succeeds.
        handler.postDelayed(retryTimer, backOff.getNextBackOffMillis());
    }

    @Override
    public void open(String url, GWebSocketListener listener)
    {
        if (opened) {
            return;
        }

        this.active = true;
        this.opened = true;

        this.url = url;
        this.listener = listener;

        connect();
    }

    public void performRetry()
    {
        // Cleared before connecting so that the next disconnect of the new socket can schedule
        // another retry.
        retryTimer = null;
        connect();
    }

    @Override
    public void send(String message)
    {
        // Between a disconnect and the next successful retry the socket is null, so messages are
        // dropped with no error to the caller.
        if(null != socket) {
            socket.send(message);
        }
    }

    @Override
    public void send(byte[] data)
    {
        if(null != socket) {
            socket.send(data);
        }
    }
    
    @Override
    public void setDataHandler(GHandler handler)
    {
        // Stored and applied to the current socket, if any, and to each fresh socket that
        // connect() creates on every retry.
        dataHandler = handler;
        if (null != socket) {
            socket.setDataHandler(handler);
        }
    }

    @Override
    public void setStateHandler(GHandler handler)
    {
        stateHandler = handler;
        if (null != socket) {
            socket.setStateHandler(handler);
        }
    }
    
    @Override
	public void validateUtf8(boolean validate) {
    	utf8 = validate;
    }
}
