package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Reserves a premium group before it is bought: POST tags/premium/{uuid}/reserve, answering the
 * reservation.
 */
class ReservePremiumRequest extends Request
{
    public ReservePremiumRequest(ResponseListener responseListener, String uuid)
    {
        super(responseListener);
        m_uuid = uuid;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tags/premium/");
        url.append(Helpers.urlEncode(m_uuid));
        url.append("/reserve");
        return false;
    }

    private String m_uuid;
}
