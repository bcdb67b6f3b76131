// Stands in for the Pusher service the chat uses: a plain websocket server speaking the Pusher
// protocol (connection_established, subscribe/unsubscribe, ping/pong) that sends NEW_MESSAGE to
// the subscribers of a chat room's channel for every message posted to the SDK API.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class PusherStub extends WebSocketServer
{
    private final CountDownLatch _started = new CountDownLatch(1);
    private final AtomicLong _sockets = new AtomicLong(100000);

    PusherStub(int port)
    {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    int startAndWait() throws InterruptedException
    {
        start();
        if (!_started.await(10, TimeUnit.SECONDS))
        {
            throw new IllegalStateException("pusher stand-in did not start");
        }
        return getPort();
    }

    /** Sends NEW_MESSAGE with the message JSON to every open socket subscribed to the channel. */
    void publish(String channel, String data)
    {
        String frame = event("NEW_MESSAGE", channel, data);
        for (WebSocket ws : getConnections())
        {
            Set<String> channels = ws.getAttachment();
            if (null != channels && channels.contains(channel) && ws.isOpen())
            {
                ws.send(frame);
            }
        }
    }

    boolean subscribed(String channel)
    {
        for (WebSocket ws : getConnections())
        {
            Set<String> channels = ws.getAttachment();
            if (null != channels && channels.contains(channel))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStart()
    {
        _started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake)
    {
        ws.setAttachment(ConcurrentHashMap.newKeySet());
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", _sockets.incrementAndGet() + "." + System.nanoTime() % 1000000);
        data.addProperty("activity_timeout", 120);
        ws.send(event("pusher:connection_established", null, data.toString()));
    }

    @Override
    public void onMessage(WebSocket ws, String message)
    {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String name = State.str(msg, "event");
        JsonObject data = msg.has("data") && msg.get("data").isJsonPrimitive()
            ? State.obj(JsonParser.parseString(msg.get("data").getAsString()))
            : State.obj(msg.get("data"));
        Set<String> channels = ws.getAttachment();
        if ("pusher:subscribe".equals(name))
        {
            // Any channel is subscribed and confirmed without looking at an auth field. Pusher
            // instead requires a valid auth signature for private- and presence- channels and
            // answers an error without one.
            String channel = State.str(data, "channel");
            channels.add(channel);
            ws.send(event("pusher_internal:subscription_succeeded", channel, "{}"));
        }
        else if ("pusher:unsubscribe".equals(name))
        {
            channels.remove(State.str(data, "channel"));
        }
        else if ("pusher:ping".equals(name))
        {
            ws.send(event("pusher:pong", null, "{}"));
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote)
    {
    }

    @Override
    public void onError(WebSocket ws, Exception ex)
    {
        if (null == ws)
        {
            _started.countDown();
        }
    }

    private static String event(String name, String channel, String data)
    {
        JsonObject e = new JsonObject();
        e.addProperty("event", name);
        if (null != channel)
        {
            e.addProperty("channel", channel);
        }
        e.addProperty("data", data);
        return e.toString();
    }
}
