/*
 * Receives chat messages over Pusher. connect creates a single Pusher instance for an app key and
 * cluster and starts it connecting. subscribe binds a NEW_MESSAGE handler on a channel, and that
 * handler parses each event's JSON data into a chat message and hands it to the saved listener.
 * disconnect drops the instance so a later connect can build a new one. subscribe and unsubscribe
 * use _pusher directly, so they must be called between connect and disconnect.
 */
package com.briroto.android.hal;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GChatMessagePrivate;
import com.briroto.android.lib.LibFactory;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.Connection;
import com.pusher.client.connection.ConnectionState;

public class PusherWrapper implements GPusherWrapper {
    public static boolean isPusherSupported() {
        try {
            // Loading the class by name is how this probes for the SDK: if the Pusher library is
            // not on the classpath, this throws, and the method reports false.
            Class.forName("com.pusher.client.Pusher");
        }
        catch (Throwable ex) {
            //  Failed to load Pusher
            Debug.log(3, "Pusher SDK is not linked. Pusher functionality will be disabled.");
            return false;
        }
        
        return true;
    }


    ////////////////////////////////////////////

    @Override
    public void connect(String appKey, String appDeployment, GPusherListener listener)
    {
        // Any connect after the first keeps the existing instance and ignores the new key, cluster
        // and listener until disconnect clears _pusher.
        if (_pusher != null) {
            return;
        }

        //  Save provided listener
        _listener = listener;

        //  Create common Pusher options
        PusherOptions options = new PusherOptions();

        //  Sets the cluster
        options.setCluster(appDeployment);

        //  A "host:port" in the briroto.pusher.host system property points Pusher at a local
        //  server over plain ws (the stubs/ server replacement); unset keeps the cluster host
        String localHost = System.getProperty("briroto.pusher.host");
        if (null != localHost) {
            int colon = localHost.lastIndexOf(':');
            options.setHost(localHost.substring(0, colon));
            options.setWsPort(Integer.parseInt(localHost.substring(colon + 1)));
            options.setUseTLS(false);
        }

        //  Create Pusher instance and connect
        _pusher = new Pusher(appKey, options);
        _pusher.connect();
    }


    @Override
    public void  disconnect()
    {
        // Working on a local copy means the disconnect call and the null check use the same
        // instance, even if _pusher changes between them.
        Pusher pusher = _pusher;
        if (null == pusher) {
            return;
        }

        //  Disconnects from all channels
        pusher.disconnect();

        //  Drop the instance
        _pusher = null;
    }


    @Override
    public boolean isConnected()
    {
        //  No instance, no connection
        if (null == _pusher) {
            return false;
        }

        //  Connecting and reconnecting states count as connected
        Connection connection = _pusher.getConnection();
        return connection.getState() == ConnectionState.CONNECTED ||
               connection.getState() == ConnectionState.CONNECTING ||
               connection.getState() == ConnectionState.RECONNECTING;
    }


    @Override
    public void subscribe(String channelName)
    {
        //  Subscribe to a channel
        Channel channel = _pusher.subscribe(channelName);

        //  Subscribe to all new chat messages in the channel
        channel.bind("NEW_MESSAGE", new SubscriptionEventListener() {
            @Override
            public void onEvent(PusherEvent pusherEvent) {
                // The listener is read on each event rather than captured at bind time, so setting
                // it to null stops delivery to existing bindings.
                if (_listener == null) return;

                // This channel name comes from the event and shadows the method parameter.
                String channelName = pusherEvent.getChannelName();
                GChatMessage chatMessage = toChatMessage(pusherEvent);

                // toChatMessage returns null on any parse or mapping failure, so a malformed event
                // is dropped and not passed on.
                if (chatMessage != null) {
                    _listener.messageReceived(channelName, chatMessage);
                }
            }
        });
    }


    @Override
    public void unsubscribe(String channelName)
    {
        _pusher.unsubscribe(channelName);
    }


    private GChatMessage   toChatMessage(PusherEvent event)
    {
        try {
            // Gson sets the private MessageEvent fields by reflection, using the @SerializedName
            // keys.
            Gson gson = new Gson();

            //  Event "data" field contains json of the chat message
            MessageEvent msg = gson.fromJson(event.getData(), MessageEvent.class);

            GChatMessagePrivate message = LibFactory.createChatMessage();
            message.setId(msg.id);
            message.setSequenceId(msg.sequence_id);
            message.setAuthor(msg.author);
            message.setCreatedTime(msg.created_time);
            message.setContents(msg.contents);

            return message;
        }
        catch (Exception ex) {
            //  Suppress
            return null;
        }
    }




    ///////////////////////////////////////////////////////////////////////////

    static class MessageEvent {
        /**
         * Each annotation names the JSON key in the event data, so the Java field names can change
         * without breaking parsing.
         */
        @SerializedName("id") private long    id;
        @SerializedName("sequence_id") private long    sequence_id;
        @SerializedName("author") private String  author;
        @SerializedName("created_time") private long  created_time;
        @SerializedName("contents") private String  contents;
    }

    //  Pusher client
    private Pusher          _pusher;

    private GPusherListener _listener;


    /**
     * This implementation does nothing on every call, and isConnected always reports false.
     */
    public static class EmptyWrapper implements GPusherWrapper {
        @Override
        public void connect(String appKey, String appDeployment, GPusherListener listener) { }

        @Override
        public boolean isConnected() { return false; }

        @Override
        public void disconnect() { }

        @Override
        public void subscribe(String channelName) { }

        @Override
        public void unsubscribe(String channelName) { }
    }
}
