/*
 * Requests one premium invite at premium/invites/<code>/<index>. The path has no query string, so
 * url returns false.
 */
package com.briroto.android.lib;

class PremiumInviteEndpoint extends Request
{
    public PremiumInviteEndpoint(ResponseListener responseListener, long index, String code)
    {
        listener = responseListener;
        m_index = index;
        m_code = code;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        // premium/invites/<code>/<index>
        sb.append("premium/invites/");
        sb.append(m_code);
        sb.append("/");
        sb.append(m_index);

        return false;
    }

    private long m_index;
    private String m_code;
}
