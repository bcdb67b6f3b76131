/*
 * Manages chat rooms by id. Rooms are synced from the server through request callbacks and kept
 * live through a pusher connection, and their read positions are saved to file storage. start must
 * run first, because it sets the main object, the pusher and the storage that the other paths use.
 * Server replies and pusher messages come back through small static callback classes that call
 * private methods here. Those methods update the room table and then report an event with code 31,
 * a subtype, and the room id or branding. Listener and context calls are delegated to a
 * CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GPusherListener;
import com.briroto.android.hal.GPusherWrapper;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Comparator;
import java.util.Enumeration;

class ChatManagerImpl implements GChatManagerPrivate
{
    /**
     * Orders Longs by comparison rather than subtraction, so a large gap cannot overflow the int
     * result; loadReadState uses it to sort read-state keys.
     */
    private static class AscendingLongComparator implements LongComparator
    {
        @Override
        public int compare(Long a, Long b)
        {
            return a < b ? -1 : (a > b ? 1 : 0);
        }
    }

    /**
     * Its _roomId field holds the branding passed by fetchPredefinedMessages. Both success forms
     * store the data under that branding, and an error dispatches subtype 64 with it.
     */
    private static class PredefinedMessagesCallback implements Request.ResponseListener
    {
        public PredefinedMessagesCallback(ChatManagerImpl manager, String roomId)
        {
            _manager = manager;
            _roomId = roomId;
        }

        @Override
        public void onSuccess(Request request, GPrimitive data)
        {
            onSuccessWithExtra(request, data, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra)
        {
            _manager.storePredefinedMessages(data, _roomId);
        }

        @Override
        public void onError(Request request, String errorType)
        {
            _manager.dispatchEvent(64, _roomId);
        }

        private ChatManagerImpl _manager;
        private String _roomId;
    }

    /**
     * Sends each pusher message to spreadMessageReceived, which filters duplicates and pending
     * echoes before adding it to a room.
     */
    private static class PusherMessageListener implements GPusherListener
    {
        public PusherMessageListener(ChatManagerImpl manager)
        {
            _manager = manager;
        }

        @Override
        public void messageReceived(String roomId, GChatMessage message)
        {
            _manager.spreadMessageReceived(roomId, message);
        }

        private ChatManagerImpl _manager;
    }

    /**
     * On success the returned room is merged into the table (subtype 4); on failure subtype 8 is
     * dispatched for the room.
     */
    private static class RoomSyncCallback implements Request.ResponseListener
    {
        public RoomSyncCallback(ChatManagerImpl manager, String roomId)
        {
            _manager = manager;
            _roomId = roomId;
        }

        @Override
        public void onSuccess(Request request, GPrimitive data)
        {
            onSuccessWithExtra(request, data, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra)
        {
            _manager.mergeRoom(data, _roomId);
        }

        @Override
        public void onError(Request request, String errorType)
        {
            _manager.dispatchEvent(8, _roomId);
        }

        private ChatManagerImpl _manager;
        private String _roomId;
    }

    /**
     * On success the server's copy of the sent message goes to onMessageSent (subtype 1). On
     * failure subtype 2 is dispatched and the entry in _pendingMessages is left as it is.
     */
    private static class SendMessageCallback implements Request.ResponseListener
    {
        public SendMessageCallback(ChatManagerImpl manager, String roomId)
        {
            _manager = manager;
            _roomId = roomId;
        }

        @Override
        public void onSuccess(Request request, GPrimitive data)
        {
            onSuccessWithExtra(request, data, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra)
        {
            _manager.onMessageSent(data, _roomId);
        }

        @Override
        public void onError(Request request, String errorType)
        {
            _manager.dispatchEvent(2, _roomId);
        }

        private ChatManagerImpl _manager;
        private String _roomId;
    }

    @Override
    public boolean addListener(GEventListener eventListener)
    {
        return _eventSink.addListener(eventListener);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _eventSink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        _eventSink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink other)
    {
        _eventSink.deriveContext(other);
    }

    /**
     * Passes a wrapped reference to this manager as the event source, so listeners see the chat
     * manager as the sender.
     */
    @Override
    public void eventsOccurred(GBriroto object, int code, int extra, Object ref)
    {
        _eventSink.eventsOccurred(Helpers.wrapThis(this), object, code, extra, ref);
    }

    /**
     * For any non-empty branding a new request is issued. The return value only says whether
     * messages were already cached before this call, so the caller can read getPredefinedMessages
     * now and wait for subtype 32 for fresh data.
     */
    @Override
    public boolean fetchPredefinedMessages(String branding)
    {
        if (Helpers.isEmpty(branding))
        {
            Debug.log(1, Helpers.staticString("ChatManager.fetchPredefinedMessages failed. Empty org id"));
            return false;
        }

        // Taken before invoking the request, so it reflects the cache at call time, not whatever
        // the response stores.
        boolean haveData = _predefinedMessages.containsKey(branding);

        GServerPost serverPost = _briroto.getServerPost();
        PredefinedMessagesCallback callback = new PredefinedMessagesCallback(Helpers.wrapThis(this), branding);
        FetchPredefinedMessagesRequest request = new FetchPredefinedMessagesRequest(callback, branding);
        serverPost.invokeEndpoint(request, true);
        return haveData;
    }

    @Override
    public GChatRoom getChatRoom(String roomId)
    {
        // A null id returns null without touching the table.
        if (roomId == null) return null;
        return _rooms.get(roomId);
    }

    /**
     * Builds a new vector sized to the current room count, filled in the order the table
     * enumerates its keys.
     */
    @Override
    public GArray<GChatRoom> getChatRoomList()
    {
        int count = _rooms.size();
        GVector<GChatRoom> rooms = new GVector<GChatRoom>(count);
        Enumeration<String> roomIds = _rooms.keys();
        while (roomIds.hasMoreElements())
        {
            GChatRoom room = getChatRoom(roomIds.nextElement());
            rooms.addElement(room);
        }
        return rooms;
    }

    @Override
    public Object getContext(long key)
    {
        return _eventSink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _eventSink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _eventSink.getListeners();
    }

    /**
     * Decodes the cached array for the branding into new PredefinedMessageImpl objects on each
     * call. A branding with nothing cached yields an empty vector rather than null.
     */
    @Override
    public GArray<GPredefinedMessage> getPredefinedMessages(String branding)
    {
        GPrimitive p = _predefinedMessages.get(branding);
        if (p == null) return new GVector<GPredefinedMessage>();

        int len = p.size();
        GVector<GPredefinedMessage> messages = new GVector<GPredefinedMessage>(len);
        GArray<GPrimitive> children = p.getArray();
        for (int i = 0; i < len; ++i)
        {
            GPrimitive messagePrimitive = children.at(i);
            PredefinedMessageImpl message = new PredefinedMessageImpl();
            message.decode(messagePrimitive);
            messages.addElement(message);
        }
        return messages;
    }

    @Override
    public boolean hasContext(long key)
    {
        return _eventSink.hasContext(key);
    }

    @Override
    public boolean isConnected()
    {
        return _pusher.isConnected();
    }

    @Override
    public boolean isSynced()
    {
        return _synced;
    }

    /**
     * Only an unknown id causes work, so registering the same id twice does nothing the second
     * time.
     */
    @Override
    public void registerChannel(String roomId)
    {
        GChatRoomPrivate room = (GChatRoomPrivate) _rooms.get(roomId);
        if(room == null)
        {
            // Connecting first ensures the subscribe call below has a live pusher.
            connectPusher();

            // automatically create a room for this id if it doesn't exist yet.
            room = new ChatRoomImpl();
            room.setName(roomId);

            // The room is stored before the sync request, so mergeRoom finds it and merges into it
            // instead of replacing it.
            _rooms.put(roomId, room);

            // A new room has no known read position, so the sync starts from sequence number 0.
            syncReadSequence(roomId, 0);
            subscribeChannel(roomId);
        }
    }

    @Override
    public boolean removeListener(GEventListener eventListener)
    {
        return _eventSink.removeListener(eventListener);
    }

    @Override
    public void sendMessage(String chatMessage, String roomId)
    {
        sendMessage(chatMessage, roomId, -1L);
    }

    /**
     * true sends a new sync request for each known room, passing that room's current sequence
     * number. false has no effect.
     */
    @Override
    public void setActive(boolean active)
    {
        if(active)
        {
            Enumeration<String> keys = _rooms.keys();
            while(keys.hasMoreElements())
            {
                String roomId = keys.nextElement();
                GChatRoom chatRoom = _rooms.get(roomId);
                long sequenceNumber = chatRoom.getSequenceNumber();
                syncReadSequence(roomId, sequenceNumber);
            }
        }
    }

    /**
     * Empty ids and rooms that are not registered are logged and ignored. Otherwise the room is
     * marked read, and its last read number is recorded and saved.
     */
    @Override
    public void setRoomAsRead(String roomId)
    {
        if (Helpers.isEmpty(roomId))
        {
            Debug.log(1, Helpers.staticString("ChatManager.setRoomAsRead failed. Empty roomId"));
            return;
        }

        GChatRoomPrivate chatRoom = (GChatRoomPrivate)getChatRoom(roomId);
        if (chatRoom == null)
        {
            Debug.log(1, Helpers.staticString("ChatManager.setRoomAsRead failed. Room does not exist"));
            return;
        }

        chatRoom.markAsRead();

        // remember the read position of the room and persist it.
        _readSequenceNumbers.put(roomId, chatRoom.getLastReadSequenceNumber());
        // Writes the whole read-state table, so the position can be restored by loadReadState on
        // the next start.
        saveReadState();
    }

    /**
     * Messages for rooms that are not registered are dropped without a log entry.
     */
    @Override
    public void spreadMessageReceived(String roomId, GChatMessage message)
    {
        GChatRoomPrivate chatRoom = (GChatRoomPrivate) getChatRoom(roomId);
        if (chatRoom == null) return;

        // ignore duplicate messages
        if (isDuplicateMessage(chatRoom, message)) return;

        // ignore pending chat messages if received before API response
        if (isPendingMessage(roomId, message))
        {
            // A match is the pusher copy of this user's own message. onMessageSent adds the
            // server's reply instead, so adding this copy too would show the message twice.
            Debug.log(1, Helpers.staticString("ChatManager.pendingMessage received as event before API response"));
            return;
        }

        chatRoom.addMessage(message);

        // Subtype 16 tells listeners that the room got a new message.
        dispatchEvent(16, roomId);
    }

    /**
     * Sets the main object, and creates the pusher used by the other methods. Opens the
     * "chat_rooms" storage under the main object's prefix. Reads the enterprise flag and the
     * URL-encoded app name that every outgoing message carries.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _pusher = HalFactory.createPusherWrapper();

        GContextHolder holder = _briroto.getContextHolder();
        _storage.open(holder, _briroto.getPrefix(), null, Helpers.staticString("chat_rooms"));

        _enterprise = _briroto.getConfig().isEnterprise();

        _appName = Helpers.urlEncode(Platform.getAppName(holder.getContext()));

        // Must follow _storage.open, since loadReadState reads from that storage.
        loadReadState();
    }

    @Override
    public void stop()
    {
        _storage.stop();

        // The null check lets stop run even if start never created a pusher.
        if(_pusher != null)
        {
            _pusher.disconnect();
        }
    }

    /**
     * Removes the room if present, then connects and unsubscribes whether or not the room existed.
     * Its saved read position stays in _readSequenceNumbers.
     */
    @Override
    public void unregisterChannel(String roomId)
    {
        GChatRoomPrivate room = (GChatRoomPrivate) _rooms.get(roomId);
        if(room != null)
        {
            _rooms.remove(roomId);
        }
        connectPusher();
        unsubscribeChannel(roomId);
    }

    /**
     * A failed check is logged and nothing is sent or dispatched. The two-argument overload passes
     * -1 as msgCode.
     */
    @Override
    public void sendMessage(String chatMessage, String roomId, long msgCode)
    {
        boolean valid = true;
        if(Helpers.isEmpty(chatMessage))
        {
            Debug.log(1, Helpers.staticString("ChatManager.sendMessageWithCode failed. Empty message"));
            valid = false;
        }
        else if(Helpers.isEmpty(roomId))
        {
            Debug.log(1, Helpers.staticString("ChatManager.sendMessageWithCode failed. Empty roomId"));
            valid = false;
        }
        else if(getChatRoom(roomId) == null)
        {
            Debug.log(1, Helpers.staticString("ChatManager.sendMessageWithCode failed. Room is not yet registered"));
            valid = false;
        }

        if (valid)
        {
            // Keep the message as pending until the server responds, so that a pusher
            // event for it that arrives earlier is not added to the room.
            GChatMessagePrivate message = new ChatMessageImpl();
            message.setContents(chatMessage);

            // The self nickname is set as author because isPendingMessage matches pusher echoes by
            // author and contents.
            message.setAuthor(_briroto.getUserManager().getSelf().getNickname());
            // Only one pending message is kept per room. A second send before the first reply
            // replaces it, so only the newest is matched.
            _pendingMessages.put(roomId, message);

            GServerPost serverPost = _briroto.getServerPost();
            SendMessageCallback callback = new SendMessageCallback(Helpers.wrapThis(this), roomId);
            ChatMessageRequest request = new ChatMessageRequest(callback, message, roomId, _appName, _enterprise, msgCode);
            serverPost.invokeEndpoint(request, true);
        }
    }

    private void unsubscribeChannel(String roomId)
    {
        _pusher.unsubscribe(roomId);
    }

    private void subscribeChannel(String roomId)
    {
        _pusher.subscribe(roomId);
    }

    /**
     * Does nothing once connected. Otherwise it uses the production key only when the base URL
     * equals the production host string, and the staging key in every other case. It connects with
     * a fixed cluster and a listener that feeds spreadMessageReceived.
     */
    private void connectPusher()
    {
        if(_pusher.isConnected())
        {
            return;
        }

        String utilityUrl = _briroto.getBaseUrl();
        boolean production = Helpers.safeEquals(utilityUrl, Helpers.staticString("s-api.service.example"));
        String utilityKey = Helpers.staticString("PUSHER_PRODUCTION_KEY");
        String utilityKeyUtilityStaging = Helpers.staticString("PUSHER_STAGING_KEY");

        String utilityKeyValue = (production ? utilityKey : utilityKeyUtilityStaging);
        String clusterRegion = Helpers.staticString("us2");
        PusherMessageListener listener = new PusherMessageListener(Helpers.wrapThis(this));
        _pusher.connect(utilityKeyValue, clusterRegion, listener);
    }

    /**
     * Fills _readSequenceNumbers with one id-to-read-number entry for each element of the stored
     * "rooms" array. Nothing stored means nothing is loaded.
     */
    private void loadReadState()
    {
        GPrimitive p = _storage.load();
        if (p == null) return;

        GPrimitive rooms = p.get(Helpers.staticString("rooms"));
        if (rooms != null)
        {
            int count = rooms.size();
            for (int i = 0; i < count; ++i)
            {
                GPrimitive room = rooms.get(i);
                String id = room.getString(Helpers.staticString("id"));
                long lastReadSequenceNumber = room.getLong(Helpers.staticString("read_sequence_number"));
                _readSequenceNumbers.put(id, lastReadSequenceNumber);
            }
        }
        // When more than 512 entries are loaded, the keys are parsed as longs, sorted ascending,
        // and the smallest removed. For example, 600 entries give n = 88, so the 88 smallest keys
        // are dropped and 512 remain.
        if (_readSequenceNumbers.size() > MAX_TIMELINE_COUNT)
        {
            GVector<Long> timestamps = new GVector<Long>(_readSequenceNumbers.size());
            Enumeration<String> keys = _readSequenceNumbers.keys();
            while (keys.hasMoreElements())
            {
                timestamps.addElement(CoreFactory.createLong(Helpers.toLong(keys.nextElement())));
            }
            timestamps.sort(new AscendingLongComparator());
            for (int i = 0, n = timestamps.size() - MAX_TIMELINE_COUNT; i < n; ++i)
            {
                Long oldestTimestamp = timestamps.elementAt(i);
                _readSequenceNumbers.remove(Helpers.toString(oldestTimestamp));
            }
        }
    }

    /**
     * Writes each entry of _readSequenceNumbers as an id and read_sequence_number pair under
     * "rooms". For a registered room, the room's live last read number is written instead of the
     * stored one.
     */
    private void saveReadState()
    {
        GPrimitive p = new Primitive(2);
        GPrimitive rooms = new Primitive(1);
        Enumeration<String> keys = _readSequenceNumbers.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            GPrimitive timeline = new Primitive(2);
            timeline.put(Helpers.staticString("id"), key);
            GChatRoom chatRoom = _rooms.get(key);
            if(chatRoom != null)
            {
                timeline.put(Helpers.staticString("read_sequence_number"), chatRoom.getLastReadSequenceNumber());
            }
            else
            {
                Long value = _readSequenceNumbers.get(key);
                timeline.put(Helpers.staticString("read_sequence_number"), value);
            }
            rooms.put(timeline);
        }
        p.put(Helpers.staticString("rooms"), rooms);
        _storage.save(p);
    }

    /**
     * Checks if the room already holds a message with the same id as the message received
     * @param chatRoom chat room
     * @param message message to look for in the room
     * @return true if the message is duplicate
     */
    private boolean isDuplicateMessage(GChatRoom chatRoom, GChatMessage message)
    {
        // search backwards from the newest message until an older id is reached
        boolean isDuplicate = false;

        // The early stop assumes room messages are in ascending id order. Example with ids 3, 5,
        // 9: incoming 5 passes 9, then matches 5, so it is a duplicate. Incoming 7 passes 9 and
        // stops at 5 because 5 < 7, so it is not a duplicate.
        long msgId = message.getId();
        GArray<GChatMessage> messages = chatRoom.getChatMessages();
        int length = messages.length();
        for(int i = length - 1; i >= 0; i--)
        {
            GChatMessage item = messages.at(i);
            if(item.getId() == msgId)
            {
                isDuplicate = true;
                break;
            }
            else if(item.getId() < msgId)
            {
                break;
            }
        }
        return isDuplicate;
    }

    /**
     * Decodes the server reply into a new room and restores its saved read position. Merges it
     * into the registered room, or stores it if none exists. Then dispatches subtype 4.
     */
    private void mergeRoom(GPrimitive p, String roomId)
    {
        ChatRoomImpl chatRoom = new ChatRoomImpl();
        chatRoom.decode(p);

        // Read positions are looked up by the decoded room's name, while the table below is keyed
        // by the roomId of the request.
        Long value = _readSequenceNumbers.get(chatRoom.getName());
        if(value != null)
        {
            chatRoom.setLastReadSequenceNumber(value);
        }

        GChatRoomPrivate oldChatRoom = (GChatRoomPrivate)getChatRoom(roomId);
        if(oldChatRoom != null)
        {
            oldChatRoom.merge(chatRoom);
        }
        else
        {
            _rooms.put(roomId, chatRoom);
        }

        dispatchEvent(4, roomId);
    }

    /**
     * Removing the pending entry first means later pusher copies of this text are no longer
     * suppressed. Then the server's decoded copy is added, the room is marked read (which also
     * saves read state) and subtype 1 is dispatched.
     */
    private void onMessageSent(GPrimitive q, String roomId)
    {
        _pendingMessages.remove(roomId);

        // Reply from server with the sent message
        // add it to the room too
        ChatMessageImpl message = new ChatMessageImpl();
        message.decode(q);

        GChatRoomPrivate chatRoom = (GChatRoomPrivate)getChatRoom(roomId);
        if(chatRoom != null)
        {
            chatRoom.addMessage(message);
        }
        setRoomAsRead(roomId);

        dispatchEvent(1, roomId);
    }

    /**
     * Check if chat message is pending from user
     * @param message message to check if is from user and is pending
     * @return true if the message is pending and is from user
     */
    private boolean isPendingMessage(String roomId, GChatMessage message)
    {
        // a message is pending if the room's pending message has the same author and contents
        boolean result = false;
        // Matching uses author and text only, because the pending copy was built locally with just
        // those two fields set.
        GChatMessage pendingMessage = _pendingMessages.get(roomId);
        if(pendingMessage != null)
        {
            if(Helpers.safeEquals(message.getAuthor(), pendingMessage.getAuthor()))
            {
                if(Helpers.safeEquals(message.getContents(), pendingMessage.getContents()))
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * The reply goes to mergeRoom for the room, or subtype 8 is dispatched on failure.
     */
    private void syncReadSequence(String roomId, long readSequenceNumber)
    {
        GServerPost serverPost = _briroto.getServerPost();
        RoomSyncCallback callback = new RoomSyncCallback(Helpers.wrapThis(this), roomId);
        ChatMessagesRequest request = new ChatMessagesRequest(callback, roomId, readSequenceNumber);
        serverPost.invokeEndpoint(request, true);
    }

    /**
     * Replaces any array already cached for the branding and announces it with subtype 32.
     */
    private void storePredefinedMessages(GPrimitive p, String branding)
    {
        _predefinedMessages.put(branding, p);
        dispatchEvent(32, branding);
    }

    private void dispatchEvent(int type, Object extra)
    {
        // Every event from this manager uses code 31. type carries the subtype and extra the room
        // id or branding.
        eventsOccurred(_briroto, 31, type, extra);
    }

    /**
     * Upper bound on read-state entries kept after loading.
     */
    private static final int MAX_TIMELINE_COUNT = 512;

    private interface LongComparator extends Comparator<Long> {}

    private CommonSink _eventSink = new CommonSink(Helpers.staticString("ChatManager"));
    private GHashtable<String, GChatRoom> _rooms = new GHashtable<String, GChatRoom>();
    /**
     * At most one outgoing message per room id, held from sendMessage until onMessageSent.
     */
    private GHashtable<String, GChatMessage> _pendingMessages = new GHashtable<String, GChatMessage>();
    /**
     * Room id to last read sequence number, loaded from and saved to _storage.
     */
    private GHashtable<String, Long> _readSequenceNumbers = new GHashtable<String, Long>();
    /**
     * Branding to the raw predefined message array, decoded on demand by getPredefinedMessages.
     */
    private GHashtable<String, GPrimitive> _predefinedMessages = new GHashtable<String, GPrimitive>();
    private GPusherWrapper _pusher;
    private GBrirotoPrivate _briroto;
    /**
     * Both set in start and sent with every ChatMessageRequest.
     */
    private String _appName;
    private boolean _synced = false;
    private boolean _enterprise = false;
    private FileStorageUnit _storage = new FileStorageUnit();
}
