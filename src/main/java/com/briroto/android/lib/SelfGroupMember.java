/*
 * Group member for the local user that takes its ticket from the user rather than from the stored
 * field. Its setters store values directly, without the base class's reference counting or track
 * merging.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;

class SelfGroupMember extends GroupMember
{
    public SelfGroupMember(GUser user, GTicket ticket)
    {
        this.user = user;
        this.ticket = ticket;
    }

    @Override
    public GTicket getTicket()
    {
        // For self, this is the first ticket in history, or null when history is empty or there is
        // no briroto.
        if (user.isSelf())
        {
            GBriroto briroto = ((GUserPrivate) user).getBriroto();
            if (briroto == null)
            {
                return null;
            }
            GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
            return tickets.length() > 0 ? tickets.at(0) : null;
        }
        // A user who is not self gets the active standalone ticket, so the field written by
        // setTicket is never read here.
        return ((GUserPrivate)user).getActiveStandalone();
    }

    @Override
    public String getUserId()
    {
        return user.getId();
    }

    @Override
    public void setTicket(GTicket ticket, long serverTime)
    {
        this.ticket = ticket;
    }

    @Override
    public void setUser(GUser user)
    {
        this.user = user;
    }
}
