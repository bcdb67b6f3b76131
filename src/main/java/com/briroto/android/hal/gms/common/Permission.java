package com.briroto.android.hal.gms.common;

import android.os.Build;

/**
 * Permissions the Play Services features need.
 */
public class Permission {
    /**
     * From API 29 activity recognition is a platform runtime permission; before that it was
     * granted through the Play Services permission.
     */
    public static final String ACTIVITY_RECOGNITION = (Build.VERSION.SDK_INT >= 29)
            ? "android.permission.ACTIVITY_RECOGNITION"
            : "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
}
