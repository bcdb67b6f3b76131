package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A user who viewed a ticket through an invite.
 */
public interface GInviteViewer extends GCommon
{
    String getUserId();

    /**
     * Returns when the user last viewed the ticket.
     */
    int getLastViewedTime();
}
