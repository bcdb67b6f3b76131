package com.briroto.android.hal.gms.gms11.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briroto.android.hal.ProximityReceiver;

/**
 * Target of the PendingIntent given with every geofence registration. Play Services delivers the
 * geofencing event here with the RECEIVE_UPDATES action, and it is passed on twice: wrapped as
 * EXTRA_INTENT in an in-app PROCESS_UPDATES broadcast, which the running proximity provider
 * handles, and as a copy with the proximity REGION action to ProximityReceiver, which handles it
 * only while no Briroto instance is running.
 * No exception may escape from the receiver, so everything inside it is wrapped.
 */
public class GeofenceUpdatesBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_UPDATES = "com.briroto.android.hal.gms.geofence.action.RECEIVE_UPDATES";
    public static final String ACTION_PROCESS_UPDATES = "com.briroto.android.hal.gms.geofence.action.PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!ACTION_RECEIVE_UPDATES.equals(intent.getAction())) {
                return;
            }

            // For the provider of a running instance, through the local broadcast manager.
            Intent local = new Intent(ACTION_PROCESS_UPDATES);
            local.putExtra(Intent.EXTRA_INTENT, intent);
            LocalBroadcastManager.getInstance(context).sendBroadcast(local);

            // For ProximityReceiver; the copy keeps the geofencing extras.
            Intent region = new Intent(intent);
            region.setAction(ProximityReceiver.ACTION_HAL_REGION);
            region.setClass(context, ProximityReceiver.class);
            context.sendBroadcast(region);
        } catch (Throwable t) {
            //  Swallow everything; we don't want to crash
        }
    }
}
