/*
 * Flow contract that a session holds through GSessionPrivate, started with the en-route manager.
 * Its handlers react to leaving or arriving at the base location and the destination, each
 * returning a boolean. It also reports the active task, its index and the ETA to base.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GTask;

public interface GSessionFlowManager extends GCommon
{
    public boolean start(GEnRouteManager enroute);

    public void stop();

    public boolean handleBaseLocationLeft(boolean logError);
    public boolean handleBaseLocationArrived(boolean logError);
    public boolean handleDestinationLeft(long when, String sessionId);
    public boolean handleDestinationArrived(long when);

    public GTask getActiveTask();
    public int getActiveTaskIndex();

    public long getEtaToBase();
}
