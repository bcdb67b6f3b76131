/*
 * Reports an invite's delivery outcome to the server: the path marks the invite "sent" when its
 * state, captured at construction, is 4, and "failed" otherwise. process succeeds only when the
 * response status is "ok".
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;

////////////////////////////////////////////////////////////////////////////
//  InviteUpdateRequest Class
////////////////////////////////////////////////////////////////////////////

class InviteUpdateRequest extends BaseEndpoint
{
    public InviteUpdateRequest(GBrirotoPrivate briroto, GInvite invite)
    {
        this.invite = invite;
        // The code and state are copied here, so url uses the values from construction time.
        this.inviteCode = invite.getCode();
        inviteState = this.invite.getState();
        response = new ServerResponse();
        result = response;
    }

    @Override public void cancel()
    {
        response = new ServerResponse();
        result = response;
    }

    @Override public int methodType()
    {
        return 2;
    }

    @Override public boolean url(StringBuilder buf)
    {
        buf.append("invites/");
        buf.append(inviteCode);
        buf.append("/update?status=");
        if (4 == inviteState)
        {
            buf.append("sent");
        }
        else
        {
            buf.append("failed");
        }
        // Always returns true, because the path always carries the status query.
        return true;
    }

    @Override
    public boolean process()
    {
        return response.status.equals("ok");
    }

    private ServerResponse response;

    private GInvite invite;
    private String inviteCode;
    private int inviteState;
}
