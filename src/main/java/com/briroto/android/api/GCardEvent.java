package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * One entry of the activity of a card.
 */
public interface GCardEvent extends GCommon
{
    String getType();

    /**
     * Returns the id of the card member who caused the event.
     */
    String getCardMemberId();

    /**
     * Returns the creation time, in milliseconds since the epoch.
     */
    long getCreatedTime();

    GPrimitive getData();
}
