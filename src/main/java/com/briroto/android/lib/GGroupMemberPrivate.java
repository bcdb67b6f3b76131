/*
 * Lets server data fill in a group member: user id and user, ticket with a server time, invite
 * code and premium flag.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

/**
 * Library-side view of a group member.
 */
public interface GGroupMemberPrivate extends GGroupMember
{
    String getUserId();
    void setUserId(String id);
    void setUser(GUser user);
    /**
     * The ticket comes with a serverTime, so the member receives the server's timestamp along with
     * it.
     */
    void setTicket(GTicket ticket, long serverTime);
    GInvite getInvite();
    String getInviteCode();
    void setInviteCode(String code);
    boolean isPremiumMember();
    void setIsPremiumMember(boolean premium);
}
