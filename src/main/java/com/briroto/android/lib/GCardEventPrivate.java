/*
 * Setters and getters used to fill a card event from server data. They cover the event, card,
 * member and user ids, kind and type strings, payload, created time and last-modified time.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardEvent;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side view of a card event, filled in from server data.
 */
public interface GCardEventPrivate extends GCardEvent
{
    String getId();
    void setId(String id);
    String getCardId();
    void setCardId(String id);
    String getUserId();
    void setUserId(String id);
    /**
     * Kind and type are set separately; only kind has a getter here.
     */
    String getKind();
    void setKind(String kind);
    boolean isNativeKind();
    long getLastModifiedTime();
    void setLastModifiedTime(long time);

    void setCardMemberId(String id);
    void setCreatedTime(long time);
    void setType(String type);
    void setData(GPrimitive data);
}
