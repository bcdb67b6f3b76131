package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Watches connectivity changes while the service runs. When the device gets a network back, the
 * server post runs at once, so data held back while offline goes out.
 */
class ConnectivityListener extends BroadcastReceiver
{
    private Context _context;
    private GBrirotoPrivate _briroto;
    private boolean _connected;

    public void start(Context context, GBrirotoPrivate briroto)
    {
        _context = context;
        _briroto = briroto;
        _connected = ConnectivityChecker.isConnected();

        _context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Only valid after start.
     */
    public void stop()
    {
        _context.unregisterReceiver(this);
        _briroto = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                return;
            }

            boolean connected = ConnectivityChecker.isConnected();
            // Only the change from offline to online matters; the sticky broadcast delivered on
            // registration repeats the state read in start() and does nothing.
            boolean restored = connected && !_connected;
            _connected = connected;

            Debug.log(1, "[ConnectivityListener] Connected: " + connected);

            if (restored && (null != _briroto))
            {
                _briroto.getServerPost().doPost();
            }
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
        }
    }
}
