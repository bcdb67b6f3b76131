/*
 * Builds the request that invites a member to a group, addressed by the path
 * tags/{groupId}/members/{memberId}/invite and sent with method type 4.
 */
package com.briroto.android.lib;

/**
 * A request for inviting a member to a tag
 */
class GroupInviteRequest extends Request
{
    private String groupId;
    private String memberId;

    /**** GroupInviteRequest ****/

    public GroupInviteRequest(ResponseListener listener, GGroupPrivate group, String memberId)
    {
        this.listener = listener;
        // The group id is read once here, so the URL uses the id as it was when the request was
        // built.
        this.groupId = group.getId();
        this.memberId = memberId;
    }

    /**** Request ****/

    @Override
    public boolean url(StringBuilder str)
    {
        str.append("tags/");
        str.append(groupId);
        str.append("/members/");
        str.append(memberId);
        str.append("/invite");

        return false;
    }

    @Override
    public int methodType()
    {
        return 4;
    }
}
