/*
 * Builds a pickup request whose query names the target either by foreign id or by request invite
 * code.
 */
package com.briroto.android.lib;

class PickupEndpoint extends Request
{
    public PickupEndpoint(ResponseListener listener, String requestInviteCode, String foreignId)
    {
        m_inviteCode = requestInviteCode;
        m_foreignId = foreignId;
        this.listener = listener;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        // The foreign id wins whenever it is non-null, even if an invite code was also given; for
        // example, foreign id "f1" gives pickup?foreign_id=f1.
        if (m_foreignId != null)
        {
            builder.append("pickup?foreign_id=");
            builder.append(m_foreignId);
        }
        else
        {
            builder.append("pickup?request_invite_code=");
            builder.append(m_inviteCode);
        }
        // Returns true because a query string is always appended.
        return true;
    }

    @Override
    public int methodType()
    {
        return 1;
    }


    //=========================================================================
    // Private Members
    //=========================================================================

    private String m_inviteCode;
    private String m_foreignId;
}
