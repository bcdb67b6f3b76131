/*
 * Builds the request for one group by id; the callback receives the answer.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Fetches a group we follow: GET groups/{id}, answering {"name","events","user_id",
 * "branding":{"branding":{..}},"members":[{"id","invite"}..]}.
 */
class ViewGroupRequest extends Request
{
    public ViewGroupRequest(ResponseListener callback, GGroupPrivate group)
    {
        super(callback);
        // The id is read once here, so later changes to the group do not alter the URL.
        m_groupId = group.getId();
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // The path is "groups/" followed by the url-encoded id.
        url.append("groups/");
        url.append(Helpers.urlEncode(m_groupId));
        return false;
    }

    private String m_groupId;
}
