/*
 * Builds the request path for one chat's messages, optionally limited to messages after a sequence
 * id, and reports method code 1 to the request machinery.
 */
package com.briroto.android.lib;

class ChatMessagesRequest extends Request
{
    public ChatMessagesRequest(Request.ResponseListener listener, String id, long since_id)
    {
        this.listener = listener;
        chatId = id;
        sinceSequenceId = since_id;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  ChatMessagesRequest -- GApiEndpoint interface
    ////////////////////////////////////////////////////////////////////////////

    @Override public boolean url(StringBuilder buf)
    {
        buf.append("chat/");
        buf.append(chatId);
        boolean addedSomething = false;
        // A since_id of zero or below adds no filter, so the path stays "chat/<id>" and url
        // returns false; for example, id "abc" with since 42 gives "chat/abc?since_sequence_id=42"
        // and returns true.
        if (sinceSequenceId > 0)
        {
            buf.append("?since_sequence_id=");
            buf.append(sinceSequenceId);
            addedSomething = true;
        }
        return addedSomething;
    }

    @Override public int methodType()
    {
        return 1;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  ChatMessagesRequest -- Private Interface
    ////////////////////////////////////////////////////////////////////////////

    private String chatId;
    private long sinceSequenceId;
}
