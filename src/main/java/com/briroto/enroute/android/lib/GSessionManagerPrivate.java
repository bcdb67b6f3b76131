/*
 * Internal session manager contract with a start/stop lifecycle. Its callbacks each receive the
 * affected session and cover failures to start, depart, arrive or complete, delayed completion,
 * and changes to the active task, its phase or its route.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GSessionManager;
import com.briroto.enroute.android.api.GTask;

public interface GSessionManagerPrivate extends GSessionManager
{
    public boolean start();
    public void stop();

    public void sessionFailedToStart(GSession session, String sessionId);

    public void spreadSessionFailedToDepart(GSession session, String sessionId);

    public void spreadSessionFailedToArrive(GSession session, String whatFailed);

    public void sessionActiveTaskPhaseChanged(GSession session, GTask presentTask);

    public void sessionActiveTaskChanged(GSession session, GTask presentTask);

    public void sessionCompletionDelayed(GSession session);

    public void sessionFailedToComplete(GSession session, String sessionId);

    public void sessionActiveTaskRouteUpdated(GSession session);
}
