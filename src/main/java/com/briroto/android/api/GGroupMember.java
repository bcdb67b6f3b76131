package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * One member of a group.
 */
public interface GGroupMember extends GCommon
{
    GUser getUser();

    /**
     * Returns the ticket the member shares with the group, or null.
     */
    GTicket getTicket();
}
