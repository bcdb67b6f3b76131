/*
 * Holds one chat message, filled either at once by decode from a server object or piecemeal
 * through the setters. ChatRoomImpl orders its messages by sequence id and tells duplicates apart
 * by id, so those two fields decide where a message lands and whether a merge keeps it.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * One chat message, as the server and the push channel send it:
 * {"id","sequence_id","author","created_time","contents"}.
 */
class ChatMessageImpl implements GChatMessagePrivate
{
    public ChatMessageImpl()
    {
    }

    /**
     * Every field is overwritten on each call, so decoding a second object replaces the whole
     * message rather than merging into it.
     */
    public void decode(GPrimitive q)
    {
        m_id = q.getLong(Helpers.staticString("id"));
        // The sequence id, not the id or the created time, fixes where ChatRoomImpl.addMessage
        // inserts this message and may raise the room's sequence number.
        m_sequenceId = q.getLong(Helpers.staticString("sequence_id"));
        m_author = q.getString(Helpers.staticString("author"));
        m_createdTime = q.getLong(Helpers.staticString("created_time"));
        m_contents = q.getString(Helpers.staticString("contents"));
    }

    @Override
    public long getId()
    {
        return m_id;
    }

    @Override
    public long getSequenceId()
    {
        return m_sequenceId;
    }

    @Override
    public String getAuthor()
    {
        return m_author;
    }

    @Override
    public long getCreatedTime()
    {
        return m_createdTime;
    }

    @Override
    public String getContents()
    {
        return m_contents;
    }

    @Override
    public void setId(long id)
    {
        m_id = id;
    }

    @Override
    public void setSequenceId(long sequenceId)
    {
        m_sequenceId = sequenceId;
    }

    @Override
    public void setAuthor(String author)
    {
        m_author = author;
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        m_createdTime = createdTime;
    }

    @Override
    public void setContents(String contents)
    {
        m_contents = contents;
    }

    private long m_id;
    private long m_sequenceId;
    private String m_author;
    private long m_createdTime;
    private String m_contents;
}
