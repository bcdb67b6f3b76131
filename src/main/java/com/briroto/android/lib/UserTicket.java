package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;

/**
 * A ticket of another user together with the invite it was reached through, as handed out when
 * an invite code is decoded.
 */
class UserTicket implements GUserTicket
{
    public UserTicket(GUser user, GTicket ticket, GInvite invite)
    {
        _user = user;
        _ticket = ticket;
        _invite = invite;
    }

    @Override
    public GUser getUser()
    {
        return _user;
    }

    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    @Override
    public GInvite getInvite()
    {
        return _invite;
    }

    private GUser   _user;
    private GTicket _ticket;
    private GInvite _invite;
}
