/*
 * Builds the rename call for one premium invite: url() joins the user id and the invite's id into
 * the path, and post() serializes a single "name" field read from the invite.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPremiumInvite;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Renames one of our premium invites: POST premium/invites/{owner}/{invite}/name with
 * {"name":..}.
 */
class InviteNameRequest extends Request
{
    public InviteNameRequest(ResponseListener callback, GPremiumInvite invite, String userId)
    {
        super(callback);
        m_invite = invite;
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
        url.append(m_invite.getId());
        url.append("/name");
        return false;
    }

    @Override
    public String post()
    {
        GPrimitive body = new Primitive(2);
        // The name is read when the body is built, not in the constructor, so the body carries the
        // invite's name as it is at send time.
        body.put(Helpers.staticString("name"), Helpers.safeStr(m_invite.getName()));
        return JsonSerializer.toString(body);
    }

    private GPremiumInvite m_invite;
    private String m_userId;
}
