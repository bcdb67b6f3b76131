package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Turns the server setting, which may or may not carry a scheme and slashes, into the pieces the
 * URL builders append to StaticConfig.HTTPS().
 */
class UrlParser
{
    /**
     * Strips a leading scheme and any trailing slashes, e.g. "https://api.host:8443/" gives
     * "api.host:8443". Returns null when nothing is left.
     */
    public static String cleanupBaseUrl(String url)
    {
        if (Helpers.isEmpty(url))
        {
            return null;
        }

        String host = url.trim();
        int scheme = host.indexOf("://");
        if (scheme >= 0)
        {
            host = host.substring(scheme + 3);
        }
        while (host.endsWith("/"))
        {
            host = host.substring(0, host.length() - 1);
        }

        return Helpers.isEmpty(host) ? null : host;
    }

    /**
     * Host plus the API path, ending with a slash so endpoint paths can be appended directly, e.g.
     * "api.host" gives "api.host/v2/".
     */
    public static String prepareBaseUrlServer(String url)
    {
        String host = cleanupBaseUrl(url);
        if (null == host)
        {
            return null;
        }
        return host + StaticConfig.BASE_URL_SUFFIX();
    }
}
