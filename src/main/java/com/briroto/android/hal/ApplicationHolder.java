package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Keeps the application context for code that has none at hand.
 */
public class ApplicationHolder
{
    private static Context _appContext;

    public static void setAppContext(Context context)
    {
        if (null != context)
        {
            Context app = context.getApplicationContext();
            _appContext = (null != app) ? app : context;
        }
    }

    public static Context getAppContext()
    {
        return _appContext;
    }

    /**
     * The given context if it is one, otherwise the application context.
     */
    public static Context resolveContext(Object context)
    {
        if (context instanceof Context)
        {
            return (Context)context;
        }
        return _appContext;
    }

    public static boolean hasPermission(Context context, String permission)
    {
        if (null == context)
        {
            return false;
        }
        return PackageManager.PERMISSION_GRANTED == context.checkPermission(permission,
                android.os.Process.myPid(), android.os.Process.myUid());
    }
}
