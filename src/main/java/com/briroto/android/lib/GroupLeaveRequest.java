/*
 * Request to leave a group, sent to the groups/<id>/leave path with methodType 2. process() sets
 * the group's state to 6 when the response code is "ok" and to 9 otherwise, and removes the group
 * from the group manager in both cases.
 */
package com.briroto.android.lib;

class GroupLeaveRequest extends BaseEndpoint
{
    public GroupLeaveRequest(GBrirotoPrivate briroto, GGroupPrivate group)
    {
        this.briroto = briroto;
        this.group = group;
        // The id is captured at construction, so the URL uses the id the group had then.
        this.groupId = group.getId();
        this.response = new ServerResponse();
        // result and response are the same object, so whatever is filled into result is what
        // process() reads through response.
        this.result = this.response;
    }

    @Override
    public void cancel()
    {
        // Cancel installs a new response object, keeping result and response aliased just as the
        // constructor does.
        this.response = new ServerResponse();
        this.result = this.response;
    }

    @Override
    public boolean process()
    {
        if (this.response.code.equals("ok"))
        {
            this.group.setState(6);
            ((GGroupManagerPrivate) this.briroto.getGroupManager()).removeGroup(this.group);
        }
        else
        {
            this.group.setState(9);
            ((GGroupManagerPrivate) this.briroto.getGroupManager()).removeGroup(this.group);
        }

        // Returns true in both branches, whatever the response code.
        return true;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("groups/").append(this.groupId).append("/leave");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GBrirotoPrivate briroto;
    private GGroupPrivate group;
    private ServerResponse response;
    private String groupId;
}
