package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * A chat room: its id (the name), its messages in sequence order, the highest sequence number
 * seen and the sequence number read so far. The server sends a room as
 * {"id","sequence_number","messages":[message..]}.
 */
class ChatRoomImpl implements GChatRoomPrivate
{
    public ChatRoomImpl()
    {
    }

    /**
     * The id may come as a string or a number.
     */
    public void decode(GPrimitive p)
    {
        GPrimitive id = p.get(Helpers.staticString("id"));
        if (null != id)
        {
            m_name = (32 == id.type()) ? id.getString() : Helpers.toString(id.getLong());
        }
        m_sequenceNumber = p.getLong(Helpers.staticString("sequence_number"));

        GPrimitive messages = p.get(Helpers.staticString("messages"));
        if (null != messages)
        {
            for (int ii = 0, count = messages.size(); ii < count; ++ii)
            {
                ChatMessageImpl message = new ChatMessageImpl();
                message.decode(messages.get(ii));
                addMessage(message);
            }
        }
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public GArray<GChatMessage> getChatMessages()
    {
        return m_messages;
    }

    @Override
    public long getSequenceNumber()
    {
        return m_sequenceNumber;
    }

    @Override
    public long getLastReadSequenceNumber()
    {
        return m_lastReadSequenceNumber;
    }

    public void setLastReadSequenceNumber(Long value)
    {
        m_lastReadSequenceNumber = value;
    }

    /**
     * Messages are kept in sequence order, so a late message lands in its place. The room's
     * sequence number follows the highest message.
     */
    @Override
    public void addMessage(GChatMessage message)
    {
        long sequenceId = message.getSequenceId();
        int index = m_messages.size();
        while ((index > 0) && (m_messages.elementAt(index - 1).getSequenceId() > sequenceId))
        {
            --index;
        }
        m_messages.insertElementAt(message, index);

        if (sequenceId > m_sequenceNumber)
        {
            m_sequenceNumber = sequenceId;
        }
    }

    /**
     * Everything up to the latest message counts as read.
     */
    @Override
    public void markAsRead()
    {
        m_lastReadSequenceNumber = m_sequenceNumber;
    }

    /**
     * Takes the messages this room lacks (matched by id) and the higher of both sequence and read
     * numbers.
     */
    @Override
    public void merge(ChatRoomImpl chatRoom)
    {
        GArray<GChatMessage> messages = chatRoom.getChatMessages();
        for (int ii = 0, count = messages.length(); ii < count; ++ii)
        {
            GChatMessage message = messages.at(ii);
            if (!hasMessage(message.getId()))
            {
                addMessage(message);
            }
        }

        if (chatRoom.getSequenceNumber() > m_sequenceNumber)
        {
            m_sequenceNumber = chatRoom.getSequenceNumber();
        }
        if (chatRoom.getLastReadSequenceNumber() > m_lastReadSequenceNumber)
        {
            m_lastReadSequenceNumber = chatRoom.getLastReadSequenceNumber();
        }
    }

    private boolean hasMessage(long id)
    {
        for (int ii = 0, count = m_messages.size(); ii < count; ++ii)
        {
            if (m_messages.elementAt(ii).getId() == id)
            {
                return true;
            }
        }
        return false;
    }

    private String m_name;
    private long m_sequenceNumber;
    private long m_lastReadSequenceNumber;
    private GVector<GChatMessage> m_messages = new GVector<GChatMessage>();
}
