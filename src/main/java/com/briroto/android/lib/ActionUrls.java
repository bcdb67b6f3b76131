package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Builds the link a handoff partner opens for an action on a flight. The partner's profile names
 * the page ("action_url"); the action type, flight and access token follow as query parameters.
 */
class ActionUrls
{
    public static String build(int actionType, String flightId, GPrimitive profile, String accessToken)
    {
        if (null == profile)
        {
            return null;
        }
        String base = profile.getString(Helpers.staticString("action_url"));
        if (Helpers.isEmpty(base))
        {
            return null;
        }

        StringBuilder url = new StringBuilder(base);
        url.append((base.indexOf('?') < 0) ? '?' : '&');
        url.append(Helpers.staticString("action=")).append(actionType);
        if (!Helpers.isEmpty(flightId))
        {
            url.append(Helpers.staticString("&flight=")).append(Helpers.urlEncode(flightId));
        }
        if (!Helpers.isEmpty(accessToken))
        {
            url.append(Helpers.staticString("&token=")).append(Helpers.urlEncode(accessToken));
        }
        return url.toString();
    }
}
