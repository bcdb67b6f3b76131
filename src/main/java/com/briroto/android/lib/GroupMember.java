/*
 * Holds one group member's user, ticket, invite code, user id and premium flag, and keeps the
 * user's reference count and the ticket bookkeeping in step as these change. Setting a ticket
 * carries the previous ticket's track into the new one and detaches the old ticket from a user who
 * is not self. DefaultMemberOrdering puts the self member first, then orders by ticket presence,
 * activity and start time.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

import java.util.Comparator;

class GroupMember implements GGroupMemberPrivate
{
    public GroupMember()
    {
    }

    @Override
    public GInvite getInvite()
    {
        return null;
    }

    @Override
    public String getInviteCode()
    {
        return inviteCode;
    }

    @Override
    public GTicket getTicket()
    {
        return ticket;
    }

    @Override
    public GUser getUser()
    {
        return user;
    }

    @Override
    public String getUserId()
    {
        return userId;
    }

    @Override
    public boolean isPremiumMember()
    {
        return premium;
    }

    @Override
    public void setInviteCode(String code)
    {
        inviteCode = code;
    }

    @Override
    public void setIsPremiumMember(boolean premium)
    {
        this.premium = premium;
    }

    @Override
    public void setTicket(GTicket ticket, long serverTime)
    {
        // The old track is merged only when both tickets exist and the old ticket's state is not
        // 64; the merged track is then trimmed at serverTime to the configured length, and its
        // new-location list is cleared.
        if (ticket != null && this.ticket != null && 64 != this.ticket.getState())
        {
            GBriroto briroto = ((GTicketPrivate)this.ticket).getBriroto();
            if (briroto != null)
            {
                GTrackPrivate track = (GTrackPrivate)ticket.getTrack();
                GTrackPrivate trackOld = (GTrackPrivate)this.ticket.getTrack();
                long trackTrimLength = briroto.getConfig().getTrackTrimLength();

                track.merge(trackOld, serverTime);
                track.trim(serverTime, false, trackTrimLength);
                track.setNewLocations(null);
            }
        }

        // For a user who is not self, the replaced ticket loses all its CommonSink listeners and
        // is removed from the user, even when the new ticket is null.
        if (this.ticket != null && this.user != null && !((GUserPrivate)user).isSelf())
        {
            CommonSink.removeAllListeners(this.ticket);
            ((GUserPrivate)user).removeTicket((GTicketPrivate)this.ticket);
        }
        this.ticket = ticket;
    }

    @Override
    public void setUser(GUser user)
    {
        // The previous user is released before the new user gains a reference, so each stored user
        // carries one reference from this member.
        if (this.user != null)
        {
            ((GUserPrivate)this.user).removeReference();
        }
        this.user = user;
        if (user != null)
        {
            ((GUserPrivate)user).addReference();
        }
    }

    @Override
    public void setUserId(String id)
    {
        userId = id;
    }

    protected String userId;
    protected String inviteCode;
    protected GTicket ticket;
    protected GUser user;
    protected boolean premium;

    ////////////////////////////////////////////////////////////////////////////
    //  GroupMember -- Private Interface
    ////////////////////////////////////////////////////////////////////////////

    public GroupMember(GUser user, GTicket ticket)
    {
        this.user = user;
        this.ticket = ticket;
        this.premium = false;
        if (this.user != null)
        {
            ((GUserPrivate)this.user).addReference();
        }
    }

    private interface MemberOrdering extends Comparator<GGroupMember>
    {
    }

    public static class DefaultMemberOrdering implements MemberOrdering
    {
        @Override
        public int compare(GGroupMember m1, GGroupMember m2) {
            int result = 0;

            // The same member compares equal; otherwise a self member sorts first, so both members
            // need a non-null user.
            if (m1 == m2) {
                return result;
            } else if (m1.getUser().isSelf()) {
                return -1;
            } else if (m2.getUser().isSelf()) {
                return 1;
            }


            GTicket ticket1 = m1.getTicket();
            GTicket ticket2 = m2.getTicket();

            // A member with a ticket sorts before one without, and two members without tickets
            // compare equal.
            if (ticket1 == null) {
                if (ticket2 != null) {
                    result = 1;
                }
                return result;
            } else if (ticket2 == null) {
                return -1;
            }

            // A ticket whose state has either bit of 0x12 set sorts before one with neither bit
            // set.
            boolean isMem1Active = (0 != (ticket1.getState() & 0x12));
            boolean isMem2Active = (0 != (ticket2.getState() & 0x12));

            if (isMem1Active != isMem2Active) {
                if (isMem1Active) {
                    result = -1;
                } else {
                    result = 1;
                }
                return result;
            }

            long timeStart1 = ticket1.getStartTime();
            long timeStart2 = ticket2.getStartTime();

            // The later start time sorts first; start times 200 and 100 give -1, so the first
            // member comes first.
            if (timeStart1 > timeStart2) {
                result = -1;
            } else if (timeStart1 < timeStart2) {
                result = 1;
            }

            return result;
        }
    }
}
