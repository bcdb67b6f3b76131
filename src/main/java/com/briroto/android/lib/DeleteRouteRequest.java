/*
 * Builds the request that removes one route from a group: the group id is read once, when the
 * request is made, and the route name is URL-encoded when the path is built.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Deletes a named route of a premium group: DELETE tags/{id}/route/{name}.
 */
class DeleteRouteRequest extends Request
{
    public DeleteRouteRequest(ResponseListener listener, GGroupPrivate group, String name)
    {
        super(listener);
        m_groupId = group.getId();
        m_name = name;
    }

    @Override
    public int methodType()
    {
        return 4;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tags/");
        url.append(m_groupId);
        url.append("/route/");
        // Encoded so that a name with spaces, slashes or other reserved characters stays one path
        // segment.
        url.append(Helpers.urlEncode(m_name));
        return false;
    }

    private String m_groupId;
    private String m_name;
}
