/*
 * Request that creates an invite in a group by naming the group in its URL, relying on its base
 * class with fixed retry and batch settings.
 */
package com.briroto.android.lib;

class GroupInviteCreateRequest extends InviteRequestBase
{
    public GroupInviteCreateRequest(GBrirotoPrivate briroto, GGroupPrivate group, GInvitePrivate invite)
    {
        //  Initialize.
        _group = group;
        _maxRetries = 10;
        _retryDelayInSeconds = 2;
        _retryBackoff = 4;
        _maxBatchCount = 8;
        _invite = invite;
        _briroto = briroto;
        // The name is captured here, so for group "team" the URL is always
        // "groups/team/create_invite". initRequest runs last, after every field is assigned.
        _groupName = group.getName();
        _message = invite.getMessage();
        initRequest();
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("groups/");
        url.append(_groupName);
        url.append("/create_invite");
        return false;
    }

    private String _groupName;
}
