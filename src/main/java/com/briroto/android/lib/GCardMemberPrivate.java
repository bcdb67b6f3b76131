/*
 * Lets server data fill in a card member: ids, name, state, whether it is the current user, and
 * its ticket request and ticket.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;

/**
 * Library-side view of a card member.
 */
public interface GCardMemberPrivate extends GCardMember
{
    String getId();
    void setId(String id);
    void setUserId(String userId);
    void setName(String name);
    void setState(int state);
    boolean isSelf();
    void setSelf(boolean self);

    /**
     * The request is set as a public GCardTicket, while the ticket must be the library-side
     * GCardTicketPrivate.
     */
    void setRequest(GCardTicket request);
    void setTicket(GCardTicketPrivate ticket);
}
