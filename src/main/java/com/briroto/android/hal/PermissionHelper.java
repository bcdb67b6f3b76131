package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Reads Android's permission state for the app.
 */
class PermissionHelper
{
    /**
     * True when the permission is granted; a permission missing from the manifest is never
     * granted.
     */
    public static boolean hasPermission(Context context, String permission)
    {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission));
    }
}
