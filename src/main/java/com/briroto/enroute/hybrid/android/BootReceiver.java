/*
 * Queues a health-check job through the shared wrapper on any received broadcast, whatever its
 * action.
 */
package com.briroto.enroute.hybrid.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ManagerWrapper.instance().scheduleHealthCheck(context);
    }
}
