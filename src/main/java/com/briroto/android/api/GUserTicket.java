package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A ticket of another user together with the invite it was reached through.
 */
public interface GUserTicket extends GCommon
{
    GUser getUser();

    GTicket getTicket();

    GInvite getInvite();
}
