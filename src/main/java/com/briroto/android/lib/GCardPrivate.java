/*
 * Library-side card. Members, invites and objects follow the same shape: a list, a lookup by
 * server id, and add and remove. On top of these sit setters for id, type, name, state and invite
 * code, and the activity feed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;

/**
 * Library-side view of a card: its members, invites, objects and activity, kept in sync with
 * the server.
 */
public interface GCardPrivate extends GCard, GEventSink
{
    void setId(String id);
    void setType(String type);
    void setName(String name);
    void setState(int state);
    /**
     * The card keeps an invite code of its own, separate from the one set through
     * GCardTicketPrivate.setInviteCode.
     */
    void setInviteCode(String inviteCode);
    String getInviteCode();
    GCardActivityPrivate getActivity();

    // Members

    GArray<GCardMemberPrivate> getMembers();
    /**
     * The member counterpart of GCardMemberPrivate.isSelf, returned directly instead of searched
     * for in getMembers.
     */
    GCardMemberPrivate getSelfMember();
    GCardMemberPrivate findMemberByMemberId(String memberId);
    void addMember(GCardMemberPrivate member);
    void removeMember(GCardMemberPrivate member);

    // Invites

    GArray<GCardInvitePrivate> getInvites();
    GCardInvitePrivate findInviteByInviteId(String inviteId);
    void addInvite(GCardInvitePrivate invite);
    void removeInvite(GCardInvitePrivate invite);

    // Objects

    GArray<GCardObjectPrivate> getObjects();
    GCardObjectPrivate findObjectByObjectId(String objectId);
    void addObject(GCardObjectPrivate object);
    void removeObject(GCardObjectPrivate object);
    /**
     * A second removal entry point next to removeObject, with the same argument type.
     */
    void removeObjectInternal(GCardObjectPrivate object);
}
