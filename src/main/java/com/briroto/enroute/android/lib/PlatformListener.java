package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.Helpers;

/**
 * Briroto platform event listener.  Used to modify state as a result of Briroto platform event
 * changes. 
 */
class PlatformListener implements GEventListener
{
    private GBriroto _briroto;
    private GEnRouteManagerPrivate _enRouteManager;

    /**
     * State for logging out once pending push tokens are unregistered. Every start() resets it.
     */
    private boolean _logoutAfterUnregister;
    private int _logoutReason;
    private int _pushTokenCount;

    /**
     * Creates a Briroto platform event listener instance.
     */
    public PlatformListener()
    {
    }

    /**
     * Attach the listener to the briroto platform managers. 
     */
    public void start(GEnRouteManagerPrivate manager)
    {
        _enRouteManager = manager;
        _briroto = manager.getBriroto();

        // if we have a briroto listen for specific platform events
        if (_briroto != null)
        {
            // stop() removes the listener through the same _briroto, so it must not change between
            // start and stop.
            _briroto.addListener(Helpers.wrapThis(this));
            _briroto.getLocationManager().addListener(Helpers.wrapThis(this));
            _briroto.getNetworkManager().addListener(Helpers.wrapThis(this));
            _briroto.getChatManager().addListener(Helpers.wrapThis(this));
        }
        
        // Reset on every start, so a restart does not carry over a logout armed in the previous
        // session.
        _logoutAfterUnregister = false;
        _logoutReason = 0;
        _pushTokenCount = 0;
    }

    /**
     * Detach the listener from the briroto platform managers.
     */
    public void stop()
    {
        // if we have a briroto remove listeners from all platform events
        if (_briroto != null)
        {
            _briroto.removeListener(Helpers.wrapThis(this));
            _briroto.getLocationManager().removeListener(Helpers.wrapThis(this));
            _briroto.getNetworkManager().removeListener(Helpers.wrapThis(this));
            _briroto.getChatManager().removeListener(Helpers.wrapThis(this));
        }
    }

    /**
     * Set the flag to logout after push token unregister
     * @param pushTokenCount the amount of push tokens to unregister
     * @param logoutReason the reason to pass into logout request
     */
    public void logoutAfterPushUnregister(int pushTokenCount, int logoutReason)
    {
        // Arms the logout. Each later matching unregister event decrements the count, and logout
        // fires when it reaches zero or below.
        _logoutAfterUnregister = true;
        _logoutReason = logoutReason;
        _pushTokenCount = pushTokenCount;
    }

    /**
     * Received an event from an observed Briroto.
     */
    @Override
    public void eventsOccurred(GBriroto source, int events, int code, Object extra)
    {
        // handle the specific sync event notifications
        if (1 == events)
        {
            // platform was synced
            if ((0x20 & code) != 0)
            {
                _enRouteManager.platformWasSynced();
            }

            // location fix available
            if ((0x100 & code) != 0)
            {
                _enRouteManager.platformLocationFix();
            }
        }

        // handle the location event notifications
        else if (8 == events)
        {
            // location state has changed
            if ((1 & code) != 0)
            {
                ((GDiagnosticsCollectorPrivate)_enRouteManager.getDiagnosticsCollector()).checkLocationState();
            }

            // location accuracy auth
            ((GDiagnosticsCollectorPrivate)_enRouteManager.getDiagnosticsCollector()).checkLocationAccuracyAuth();

            // always notify the manager
            _enRouteManager.locationAccuracyAuthUpdated();
        }

        else if (5 == events)
        {
            // push availability has changed
            if ((0x400 & code) != 0)
            {
                ((GDiagnosticsCollectorPrivate)_enRouteManager.getDiagnosticsCollector()).checkPushAvailability();
            }
        }

        // handle push unregister events
        else if (65538 == events)
        {
            if ((0x20400 & code) != 0)
            {
                // The count is decremented only while armed. With a count of 0 or 1 the first
                // matching event logs out. The flag is cleared when logout fires, so later
                // matching events do not call logout again.
                if (_logoutAfterUnregister && --_pushTokenCount <= 0)
                {
                    _logoutAfterUnregister = false;
                    _enRouteManager.logout(_logoutReason, false);
                }
            }
        }

        else if (31 == events)
        {
            if ((code & 0x20) != 0)
            {
                // extra is assumed to be a String for this event.
                String type = (String)extra;
                _enRouteManager.handleUpdatedPredefinedMessages(type);
            }
        }
    }
}
