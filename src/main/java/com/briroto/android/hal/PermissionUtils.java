package com.briroto.android.hal;

import android.content.Context;

/**
 * Permission checks for the contacts provider; the same check as PermissionHelper.
 */
class PermissionUtils
{
    public static boolean hasPermission(Context context, String permission)
    {
        return PermissionHelper.hasPermission(context, permission);
    }
}
