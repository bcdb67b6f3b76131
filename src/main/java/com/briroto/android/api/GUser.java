package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;

/**
 * A user known to the SDK: the self user, or another user whose tickets are viewed.
 */
public interface GUser extends GEventSink
{
    /**
     * Returns the server id of the user.
     */
    String getId();

    /**
     * Returns the nickname of the user, or null.
     */
    String getNickname();

    /**
     * Returns the avatar of the user.
     */
    GImage getAvatar();

    /**
     * Tells whether this is the user of this device.
     */
    boolean isSelf();

    /**
     * Returns the latest known location of the user, or null.
     */
    GLocation getLocation();

    /**
     * Returns the tickets of the user.
     */
    GArray<GTicket> getTickets();

    /**
     * Returns the active ticket of the user, or null.
     */
    GTicket getActive();

    /**
     * Returns the active standalone ticket of the user, or null.
     */
    GTicket getActiveStandalone();
}
