package com.briroto.enroute.android.lib;

import android.content.Context;

import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.HalFactory;
import com.briroto.enroute.android.api.GEnRouteManager;

/**
 * Lib factory.  Used to create internal objects instances. 
 */
public class PrivateFactory
{
    /**
     * Create an instance of the EnRouteManager. 
     * 
     * @param contextProxy  The context handler
     */
    public static GEnRouteManager createEnRouteManager(Context contextProxy)
    {
        // The application context is kept instead of the passed one, so the manager does not hold
        // a shorter-lived component context such as an activity.
        GContextHolder contextHolder = HalFactory.createContextHolder(contextProxy.getApplicationContext());
        return new EnRouteManager(contextHolder);
    }
}
