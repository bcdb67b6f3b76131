/*
 * Posts a new password for a group to tags/<id>/password as a JSON body, using methodType 2
 * (POST).
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class GroupPasswordPost
        extends Request
{
    public GroupPasswordPost(Request.ResponseListener listener,
                             GGroupPrivate group,
                             String password)
    {
        this.listener = listener;
        m_group = group;
        m_password = password;
    }

    @Override
    public String post()
    {
        // Capacity 2 matches the two keys put below.
        GPrimitive json = new Primitive(2);
        json.put(Helpers.staticString("password"), m_password);

        // The confirmation carries the same password.
        json.put(Helpers.staticString("confirm_password"), m_password);

        return JsonSerializer.toString(json);
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tags/");
        // The group id is read when the url is built, not at construction.
        url.append(m_group.getId());
        url.append("/password");

        // Returns false because no query string has been started, so the next parameter begins
        // with '?'.
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private GGroupPrivate m_group;
    private String m_password;
}
