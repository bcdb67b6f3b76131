package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.LibFactory;

/**
 * Calls refresh on the manager once when enabled, then again after every period until disabled.
 */
class AutoRefresher
    implements GCommon
{
    public AutoRefresher(GEnRouteManagerPrivate enRouteManager, long period)
    {
        _enRouteManager = enRouteManager;
        _handler = LibFactory.createHandler();
        _timer = new PeriodicRefreshTimer(Helpers.wrapThis(this));
        _period = period;
        _enabled = false;
    }

    // enables the auto refresh
    public void     enable()
    {
        // Cancelling first keeps only one timer chain pending when enable is called twice; the
        // first post runs a refresh straight away.
        if (_enabled)
        {
            disable();
        }

        // call immediately then after an offset
        _handler.post(_timer);
        _enabled = true;
    }

    // disables the auto refresh
    public void     disable()
    {
        // Removes the pending post, so no further refresh runs until enable is called again.
        _handler.cancel(_timer);
        _enabled = false;
    }

    // called each time the refresh timer fires
    public void     timerFired()
    {
        // refresh the EnRoute object
        refresh();

        // setup the next call
        _handler.postDelayed(_timer, _period);
    }

    // performs the actual refresh
    private void    refresh()
    {
        _enRouteManager.refresh(false);
    }

    /**
     * Delay between refreshes, passed unchanged to postDelayed.
     */
    private long _period;
    private boolean _enabled;

    private Runnable _timer;
    private GEnRouteManagerPrivate _enRouteManager;
    private GHandler _handler;

    // contains a timer for periodic polling
    public static class PeriodicRefreshTimer implements Runnable
    {
        public PeriodicRefreshTimer(AutoRefresher autoRefresher)
        {
            _autoRefresher = autoRefresher;
        }

        @Override
        public void run()
        {
            _autoRefresher.timerFired();
        }

        private AutoRefresher _autoRefresher;
    }
}
