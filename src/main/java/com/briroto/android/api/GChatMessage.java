package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * One chat message.
 */
public interface GChatMessage extends GCommon
{
    long getId();

    /**
     * Returns the position of the message in its room.
     */
    long getSequenceId();

    /**
     * Returns the name of the author.
     */
    String getAuthor();

    String getContents();

    /**
     * Returns the creation time, in milliseconds since the epoch.
     */
    long getCreatedTime();
}
