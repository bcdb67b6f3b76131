/*
 * Builds the path for one member of a premium invite inside a group,
 * "premium/invites/<group>/<invite id>/members/<member>", and reports method code 4.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPremiumInvite;

/**
 * Request addressing a member of a premium invite within a group.
 */
class PremiumMemberRequest extends Request
{
    /**
     * The invite must be non-null, because url calls its getId; the group and member ids are
     * appended as given.
     */
    public PremiumMemberRequest(Request.ResponseListener listener, GPremiumInvite premiumInvite, String groupId, String memberId)
    {
        this.listener = listener;
        this.premiumInvite = premiumInvite;
        this.groupId = groupId;
        this.memberId = memberId;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  PremiumMemberRequest -- GApiEndpoint interface
    ////////////////////////////////////////////////////////////////////////////

    @Override public boolean url(StringBuilder buf)
    {
        buf.append("premium/invites/");
        buf.append(groupId);
        buf.append("/");
        buf.append(premiumInvite.getId());
        buf.append("/members/");
        buf.append(memberId);
        // Returns false because this path carries no query string, unlike ChatMessagesRequest when
        // it adds since_sequence_id.
        return false;
    }

    @Override public int methodType()
    {
        return 4;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  PremiumMemberRequest - Private Interface
    ////////////////////////////////////////////////////////////////////////////

    private GPremiumInvite premiumInvite;
    private String groupId;
    private String memberId;
}
