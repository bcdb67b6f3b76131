package com.briroto.enroute.android.lib;

/**
 * Marks the string literals of the EnRoute layer (keys, paths, values).
 */
public class StringLookup
{
    public static String str(String str)
    {
        return str;
    }

    public static String lookup(String str)
    {
        return str;
    }
}
