package com.briroto.android.hal;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.push.FCMListenerService;

/**
 * Firebase Cloud Messaging for the SDK: registration goes through FCMListenerService, which hands
 * the token back here, and the token is registered with the running instance.
 */
public class FCM
{
    /**
     * Web API key of the Firebase project the SDK's pushes come from.
     */
    public static final String API_KEY = "YOUR_FCM_API_KEY";

    /**
     * Asks Firebase for the device token (asynchronously).
     */
    public static void register()
    {
        FCMListenerService.register();
    }

    /**
     * Registers a new token with the running instance, if there is one.
     */
    public static void handleNewToken(String token)
    {
        Debug.log(3, Helpers.staticString("[FCM] New token"));
        GBrirotoPrivate briroto = BrirotoService._briroto;
        if ((null == briroto) || Helpers.isEmpty(token))
        {
            return;
        }
        briroto.registerDeviceToken(Platform.getPushType(), token);
    }
}
