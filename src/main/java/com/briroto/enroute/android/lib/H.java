package com.briroto.enroute.android.lib;

/**
 * Short name for the string lookup of the EnRoute layer.
 */
public class H
{
    public static String str(String str)
    {
        return StringLookup.str(str);
    }
}
