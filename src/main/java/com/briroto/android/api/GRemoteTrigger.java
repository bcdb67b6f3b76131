package com.briroto.android.api;

/**
 * A trigger kept on the server, that watches the ticket of an invite code.
 */
public interface GRemoteTrigger extends GTrigger
{
    String getInviteCode();
}
