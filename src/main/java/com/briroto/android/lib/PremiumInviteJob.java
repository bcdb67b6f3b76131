/*
 * A request addressed to premium/invites/ plus the invite ID. url() appends this path and returns
 * false, and the listener is set at construction.
 */
package com.briroto.android.lib;

class PremiumInviteJob extends Request
{
    public PremiumInviteJob(ResponseListener listener, String othInviteId)
    {
        this.listener = listener;
        _inviteId = othInviteId;
    }

    public boolean url(StringBuilder url)
    {
        url.append("premium/invites/");
        url.append(_inviteId);

        return false;
    }

    public int methodType() { return 1; }

    private String _inviteId;
}
