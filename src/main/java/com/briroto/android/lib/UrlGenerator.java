package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Builds the link under which a ticket is shared: https://{server host}/{invite code}, with the
 * source that created the ticket as the "src" query parameter when there is one.
 */
class UrlGenerator
{
    public static String generateUri(GTicketPrivate ticket, String source)
    {
        String code = ticket.getCode();
        GBrirotoPrivate briroto = ticket.getBriroto();
        if (Helpers.isEmpty(code) || (null == briroto))
        {
            return null;
        }

        String host = UrlParser.cleanupBaseUrl(briroto.getBaseUrl());
        if (null == host)
        {
            return null;
        }

        StringBuilder url = new StringBuilder(128);
        url.append(StaticConfig.HTTPS()).append(host).append('/').append(Helpers.urlEncode(code));
        if (!Helpers.isEmpty(source))
        {
            url.append(Helpers.staticString("?src=")).append(Helpers.urlEncode(source));
        }
        return url.toString();
    }
}
