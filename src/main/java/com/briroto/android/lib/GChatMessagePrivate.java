package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;

/**
 * Library-side view of a chat message, filled in from server or channel data.
 */
public interface GChatMessagePrivate extends GChatMessage
{
    void setId(long id);
    void setSequenceId(long sequenceId);
    void setAuthor(String author);
    void setCreatedTime(long createdTime);
    void setContents(String contents);
}
