/*
 * Builds a request whose path carries the URL-encoded invite id and whose JSON body holds only the
 * code; the callback is handed to the Request base.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Joins a premium invite with the code we were given: POST premium/invites/{invite}/confirm with
 * {"code":..}.
 */
class ConfirmInviteRequest extends Request
{
    public ConfirmInviteRequest(ResponseListener callback, String inviteId, String code)
    {
        super(callback);
        m_inviteId = inviteId;
        m_code = code;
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
        // Encoding keeps an id containing '/' or other reserved characters inside one path
        // segment.
        url.append(Helpers.urlEncode(m_inviteId));
        url.append("/confirm");
        return false;
    }

    @Override
    public String post()
    {
        GPrimitive body = new Primitive(2);
        // Only the code goes into the body; the invite id travels in the path.
        body.put(Helpers.staticString("code"), Helpers.safeStr(m_code));
        return JsonSerializer.toString(body);
    }

    private String m_inviteId;
    private String m_code;
}
