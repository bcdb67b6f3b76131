/*
 * Extends the public diagnostics collector with a lifecycle and checks. start receives the
 * en-route manager and a context holder and returns a boolean, stop ends collection, and there are
 * version recording, push, location and accuracy checks.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GContextHolder;
import com.briroto.enroute.android.api.GDiagnosticsCollector;
import com.briroto.enroute.android.api.GEnRouteManager;

public interface GDiagnosticsCollectorPrivate extends GDiagnosticsCollector 
{
    public boolean start(GEnRouteManager manager, GContextHolder contextHolder);
    public void stop();

    public void setVersion(String key, String value);

    public void checkPushAvailability();
    public void checkLocationState();
    public void checkLocationAccuracyAuth();
    public void logVersionInformation();
}
