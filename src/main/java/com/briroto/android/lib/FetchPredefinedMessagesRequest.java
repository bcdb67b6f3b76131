package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Fetches the predefined chat messages of a branding (the organization): GET
 * chat/predefined_messages?branding={id}, answering an array of predefined messages.
 */
class FetchPredefinedMessagesRequest extends Request
{
    public FetchPredefinedMessagesRequest(ResponseListener callback, String branding)
    {
        super(callback);
        m_branding = branding;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("chat/predefined_messages?branding=");
        url.append(Helpers.urlEncode(m_branding));
        return true;
    }

    private String m_branding;
}
