package com.briroto.android.lib;

import com.briroto.android.api.GPremiumInvite;

/**
 * Asks for a new invite code of one of our premium invites: POST
 * premium/invites/{owner}/{invite}/generate, answering the code as a string.
 */
class GenerateInviteRequest extends Request
{
    public GenerateInviteRequest(ResponseListener callback, GPremiumInvite invite, String userId)
    {
        super(callback);
        m_inviteId = invite.getId();
        m_userId = userId;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("premium/invites/");
        url.append(m_userId);
        url.append('/');
        url.append(m_inviteId);
        url.append("/generate");
        return false;
    }

    private long m_inviteId;
    private String m_userId;
}
