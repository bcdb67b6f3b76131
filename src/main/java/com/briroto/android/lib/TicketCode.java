package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Helpers for ticket invite codes.
 */
class TicketCode
{
    /**
     * Brings a code to its plain form: surrounding space is dropped, a link keeps only its last
     * path segment (query and fragment removed), and spaces and dashes inside the code are
     * removed. For example " https://host/t/AB-12 " gives "AB12". Null stays null.
     */
    public static String cleanupInviteCode(String code)
    {
        if (Helpers.isEmpty(code))
        {
            return code;
        }

        String result = code.trim();

        // Links keep their last path segment.
        int end = result.length();
        int query = result.indexOf('?');
        if (query >= 0)
        {
            end = query;
        }
        int fragment = result.indexOf('#');
        if ((fragment >= 0) && (fragment < end))
        {
            end = fragment;
        }
        result = result.substring(0, end);
        while (result.endsWith("/"))
        {
            result = result.substring(0, result.length() - 1);
        }
        int slash = result.lastIndexOf('/');
        if (slash >= 0)
        {
            result = result.substring(slash + 1);
        }

        // Separators typed or pasted into the code are dropped.
        StringBuilder sb = new StringBuilder(result.length());
        for (int ii = 0; ii < result.length(); ++ii)
        {
            char c = result.charAt(ii);
            if ((c != ' ') && (c != '-'))
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
