package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;

/**
 * Listens to a notification center that runs without an SDK instance (a push arrived while none
 * was running) and passes what the push asked for on to the application as broadcasts: a refresh
 * as com.briroto.android.hal.push.REFRESH with its "flags", anything else as
 * com.briroto.android.hal.push.DATA with the raw "payload", for the application to start the SDK
 * and hand the payload over.
 */
public class NotificationListener implements GEventListener
{
    public static final String ACTION_REFRESH = "com.briroto.android.hal.push.REFRESH";
    public static final String ACTION_DATA = "com.briroto.android.hal.push.DATA";

    public NotificationListener(Context context, String payload)
    {
        _context = context;
        _payload = payload;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Only push events of the notification center (see NotificationCenterImpl.handle).
        if (65542 != type)
        {
            return;
        }

        Intent intent;
        if ((0 != (code & 16)) && (extra instanceof Long))
        {
            intent = new Intent(ACTION_REFRESH);
            intent.putExtra(Helpers.staticString("flags"), ((Long)extra).longValue());
        }
        else
        {
            intent = new Intent(ACTION_DATA);
            intent.putExtra(Helpers.staticString("payload"), _payload);
        }
        intent.setPackage(_context.getPackageName());
        _context.sendBroadcast(intent);
    }

    private Context _context;
    private String  _payload;
}
