/*
 * Recognises push messages from one configured sender and routes their payload into the library,
 * either through the running service's instance or through a newly created notification center.
 */
package com.briroto.android.push;

import android.content.Context;

import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.NotificationListener;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GNotificationCenter;
import com.briroto.android.lib.LibFactory;
import com.google.firebase.messaging.RemoteMessage;

public class BrirotoFCM {
    private static final String PAYLOAD_KEY = "payload";

    /**
     * True only for a non-null message whose sender equals the same sender id that
     * FCMListenerService.register configures.
     */
    public static boolean isBrirotoMessage(RemoteMessage message) {
        return (null != message)
            && Helpers.safeEquals(message.getFrom(), "YOUR_FCM_SENDER_ID");
    }

    /**
     * Messages without a payload are dropped. With no running BrirotoService, a new notification
     * center with a NotificationListener handles the payload. Otherwise it goes to the running
     * instance.
     */
    public static void handleMessage(Context context, RemoteMessage message) {
        if (null == context || null == message) {
            return;
        }
        // The payload is read as a string from the message's data map.
        String payload = message.getData().get(PAYLOAD_KEY);
        if (Helpers.isEmpty(payload)) {
            return;
        }
        GBrirotoPrivate briroto = BrirotoService._briroto;
        if (briroto == null) {
            GNotificationCenter center = LibFactory.createNotificationCenter(context, null);
            center.addListener(new NotificationListener(context, payload));
            center.handle(payload);
        } else {
            briroto.handleRemoteNotification(payload);
        }
    }
}
