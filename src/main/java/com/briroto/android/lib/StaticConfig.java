package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Build-time settings of the library: the scheme and path pieces that every server URL is made of.
 */
class StaticConfig
{
    /**
     * Build name reported in the user agent and in diagnostic reports.
     */
    public static final String BUILD_NAME = "release";

    /**
     * Scheme every server URL starts with; a host follows it directly.
     */
    public static String HTTPS()
    {
        return Helpers.staticString("https://");
    }

    /**
     * Path that follows the host of the API server, up to and including the version's slash.
     */
    public static String BASE_URL_SUFFIX()
    {
        return Helpers.staticString("/v2/");
    }

    /**
     * Path of the status check, relative to BASE_URL_SUFFIX.
     */
    public static String API_STATUS_URL_PATH()
    {
        return Helpers.staticString("status");
    }

    /**
     * A running request cannot be interrupted on this platform, so stopping a queue must not wait
     * for it.
     */
    public static boolean canAbortNetworkRequest()
    {
        return false;
    }
}
