package com.briroto.android.hal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android whether the device has a connected network.
 */
class ConnectivityChecker
{
    /**
     * True when the active network is connected. Without an application context the state cannot
     * be read, and the caller is let go ahead.
     */
    public static boolean isConnected()
    {
        Context context = ApplicationHolder.getAppContext();
        if (null == context)
        {
            return true;
        }

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == manager)
        {
            return true;
        }

        NetworkInfo info = manager.getActiveNetworkInfo();
        return (null != info) && info.isConnected();
    }
}
