/*
 * Adds a stop method to the public health check interface.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GEnRouteHealthCheck;

public interface GEnRouteHealthCheckPrivate extends GEnRouteHealthCheck 
{
    public void stop();
}
