/*
 * Starts the shared manager on service-start, refresh and data broadcasts, and passes the latest
 * data payload to it. onReceive stashes the payload, and startManager creates and starts the
 * manager and registers this receiver as a listener. eventsOccurred hands the stash over when an
 * event with flag 0x10 arrives, then unregisters. The stash is a field of this receiver object, so
 * only events delivered to the same instance can hand it over.
 */
package com.briroto.enroute.hybrid.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.lib.GEnRouteManagerPrivate;

public class PushReceiver extends BroadcastReceiver implements GListener
{
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AndroidPushDebug", "PushReceiver onReceive");
        final String action = intent.getAction();
        if ("com.briroto.android.hal.service.STARTED".equals(action)) {
            Log.d("AndroidPushDebug", "PushReceiver action == STARTED");
            startManager(context);
        }
        else if ("com.briroto.android.hal.push.REFRESH".equals(action)) {
            Log.d("AndroidPushDebug", "PushReceiver action == REFRESH");
            final long flags = intent.getLongExtra("flags", 0);
            // Only refreshes with bit 2 of the flags extra set start the manager; a missing extra
            // reads as 0 and is ignored.
            if (0 != (flags & 2)) { // AccountHistory
                Log.d("AndroidPushDebug", "PushReceiver AccountHistory flags");
                startManager(context);
            }
        }
        else if ("com.briroto.android.hal.push.DATA".equals(action)) {
            Log.d("AndroidPushDebug", "PushReceiver action == DATA");
            final String payload = intent.getStringExtra("payload");
            // Stash the payload; it is handled in eventsOccurred once the
            // manager has been started.
            _stashedPayload = payload;
            Log.d("AndroidPushDebug", "Stashed payload: " + _stashedPayload);

            // A newer DATA broadcast to the same receiver overwrites an undelivered payload, so
            // only the latest one is kept.
            startManager(context);
        }
    }

    private void startManager(Context context) {
        Log.d("AndroidPushDebug", "PushReceiver startManager");
        // A fresh wrapper has no context yet, so it is first created from the broadcast's context.
        if (!ManagerWrapper.instance().isInitialized()) {
            Log.d("AndroidPushDebug", "PushReceiver doesn't have context, must recreate");
            ManagerWrapper.instance().create(context);
        }

        // A manager that is already running or still needs a login is left alone, and then no
        // listener is added, so this receiver does not hand over the stashed payload.
        if (!ManagerWrapper.instance().manager().isStarted() && !ManagerWrapper.instance().manager().isLoginNeeded()) {
            Log.d("AndroidPushDebug", "PushReceiver manager NOT started");

            // Listen for the manager's events so the stashed payload can be handled.
            ManagerWrapper.instance().manager().addListener(this);

            Log.d("AndroidPushDebug", "PushReceiver starting Manager");

            ManagerWrapper.instance().manager().setAuthenticationMode(1);

            ManagerWrapper.instance().manager().start();
        }
    }

    @Override
    public void eventsOccurred(GSource src, int eventType, int flags, Object p0, Object p1)
    {
        // The event type is not checked; any event with flag 0x10 hands over the stash and removes
        // the listener, even when no payload is waiting.
        if ((flags & 0x10) != 0) {
            if (_stashedPayload != null) {
                ((GEnRouteManagerPrivate)ManagerWrapper.instance().manager()).handleRemoteNotification(_stashedPayload);
                _stashedPayload = null;
            }
            ManagerWrapper.instance().manager().removeListener(this);
        }
    }

    private String _stashedPayload;
}
