package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

import java.lang.reflect.Method;

/**
 * Registers the device with Amazon Device Messaging, reached by reflection because the ADM
 * library is present only on Kindle devices. A registration ID that ADM already holds is handed
 * to the running Briroto instance as the "kindleadm" device token; otherwise registration is
 * started and ADM reports the new ID to the app's ADM message handler.
 */
class ADMWrapper
{
    public void register(Context context)
    {
        try
        {
            Class<?> admClass = Class.forName("com.amazon.device.messaging.ADM");
            Object adm = admClass.getConstructor(Context.class).newInstance(context);

            Method isSupportedMethod = admClass.getMethod("isSupported");
            if (!((Boolean)isSupportedMethod.invoke(adm)))
            {
                Debug.log(1, "[ADMWrapper.register] ADM not supported");
                return;
            }

            Method getRegistrationIdMethod = admClass.getMethod("getRegistrationId");
            String registrationId = (String)getRegistrationIdMethod.invoke(adm);
            if (Helpers.isEmpty(registrationId))
            {
                Debug.log(1, "[ADMWrapper.register] Starting registration");
                admClass.getMethod("startRegister").invoke(adm);
                return;
            }

            GBrirotoPrivate briroto = BrirotoService._briroto;
            if (null != briroto)
            {
                briroto.registerDeviceToken("kindleadm", registrationId);
            }
        }
        catch (Throwable t)
        {
            Debug.log(1, "[ADMWrapper.register] ADM not available");
        }
    }
}
