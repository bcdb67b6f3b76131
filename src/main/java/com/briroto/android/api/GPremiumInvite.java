package com.briroto.android.api;

/**
 * A paid group invite.
 */
public interface GPremiumInvite extends GEventSink
{
    long getId();

    String getName();

    /**
     * Tells whether the self user is a member.
     */
    boolean isMember();

    GGroupBranding getBranding();
}
