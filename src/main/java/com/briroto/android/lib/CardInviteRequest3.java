/*
 * Request whose URL is the card invites path followed by the given invite code, with no query
 * string.
 */
package com.briroto.android.lib;

class CardInviteRequest3 extends Request
{
    public CardInviteRequest3(Request.ResponseListener callback, String inviteCode)
    {
        this.listener = callback;
        this.inviteCode = inviteCode;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("cards/invites/").append(this.inviteCode);
        // Returns false because no query parameters are added.
        return false;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    private String inviteCode;
}
