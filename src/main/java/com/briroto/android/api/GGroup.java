package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * A group of users that share their tickets with one another.
 */
public interface GGroup extends GEventSink
{
    String getId();

    String getName();

    /**
     * Returns the state of the group.
     */
    int getState();

    GImage getAvatar();

    GGroupBranding getBranding();

    /**
     * Returns the members, sorted or in the order they joined.
     */
    GArray<GGroupMember> getMembers(boolean sorted);

    /**
     * Returns the invites sent to the group.
     */
    GArray<GInvite> getInvites();

    /**
     * Forgets the invites sent to the group.
     */
    void clearInvites();

    /**
     * Sends an invite to join the group.
     */
    void send(GInvite invite, Object unused);
}
