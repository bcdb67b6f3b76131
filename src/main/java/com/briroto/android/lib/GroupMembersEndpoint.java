/*
 * Builds a request for a group's members at tags/<group id>/members with method type 1, reporting
 * that no query was added.
 */
package com.briroto.android.lib;

class GroupMembersEndpoint extends Request
{
    public GroupMembersEndpoint(ResponseListener listener, GGroupPrivate group)
    {
        this.listener = listener;
        // The id is read once here, so later changes to the group's id don't change the path.
        m_id = group.getId();
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("tags/");
        builder.append(m_id);
        builder.append("/members");

        return false;
    }

    private String m_id;
}
