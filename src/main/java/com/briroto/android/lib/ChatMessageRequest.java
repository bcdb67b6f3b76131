package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Request class for posting a chat message.
 */
class ChatMessageRequest extends Request
{
    /**
     * Chat message to send.
     */
    private GChatMessage chatMessage;

    /**
     * ID of the chat which is being updated.
     */
    private String chatId;

    /**
     * Source of chat message
     */
    private String origin;

    /**
     * Whether sent by the backend agent.
     */
    private boolean isAgent;

    /**
     * Predefined message id if using contents from predefined list of messages,
     * otherwise -1.
     */
    private long predefinedMsgId;

    /**
     * Returns the post data (JSON formatted).
     */
    @Override
    public String post()
    {
        // set up mandatory params
        GPrimitive json = new Primitive(2);
        // These fields are sent even when null. chatMessage must be non-null when post runs.
        json.put(Helpers.staticString("author"), chatMessage.getAuthor());
        json.put(Helpers.staticString("contents"), chatMessage.getContents());
        json.put(Helpers.staticString("is_agent"), isAgent);
        json.put(Helpers.staticString("origin"), origin);

        // set up optional params
        if (this.predefinedMsgId >= 0)
        {
            // Any negative id, not only -1, leaves predefined_msg_id out, while 0 is sent.
            json.put(Helpers.staticString("predefined_msg_id"), predefinedMsgId);
        }
        return JsonSerializer.toString(json);
    }

    /**
     * Constructs the sub url to access the resource.
     *
     * @param out String buffer to place the url in.
     *
     * @return false
     */
    @Override
    public boolean url(StringBuilder out)
    {
        // chatId is appended without encoding.
        out.append("chat/").append(chatId).append("/messages");
        return false;
    }

    /**
     * Constructor.
     *
     * @param listener         Listener for response from request.
     *
     * @param chatMessage      Chat message to send.
     *
     * @param chatId           Id of the chat which the message is being sent to.
     *
     * @param origin           Origin of chat message.
     *
     * @param isAgent          Whether the message is sent by the backend agent.
     *
     * @param predefinedMsgId  Predefined message id if using contents from
     *                         predefined list of messages, otherwise -1.
     * */
    public ChatMessageRequest(ResponseListener listener, GChatMessage chatMessage, String chatId, String origin,
                              boolean isAgent, long predefinedMsgId)
    {
        this.listener = listener;
        this.chatMessage = chatMessage;
        this.chatId = chatId;
        this.origin = origin;
        this.isAgent = isAgent;
        this.predefinedMsgId = predefinedMsgId;
    }

    /**
     * Indicates what kind of HTTP request should be performed.
     *
     * @return Request type.
     */
    @Override
    public int methodType()
    {
        return 2;
    }
}
