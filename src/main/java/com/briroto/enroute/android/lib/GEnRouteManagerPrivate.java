/*
 * Internal contract of the en-route manager. It extends the public manager with access to its task
 * manager, request manager and handler. It also adds callbacks for login, logout, sync, refresh,
 * token, self-agent, notification and user-message events, plus accessors for travel mode, process
 * id and the geofence setting.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.GUserMessage;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GTask;

public interface GEnRouteManagerPrivate extends GEnRouteManager {
    public GTaskManagerPrivate getTaskManagerPrivate();

    public void selfAgentUpdated(GAgent selfAgent);

    public GRequestManager getRequestManager();

    public GHandler getHandler();

    public void beginInitialSync();
    /**
     * Login outcome callbacks; unlike the request manager's loginSucceeded, this one takes no
     * token or expiry, and loginFailed carries only a text description.
     */
    public void loginSucceeded();
    public void loginFailed(String description);
    public void logoutSucceeded(int why);
    public void logout(int why, boolean purge);
    public void refresh(boolean force);
    public boolean areSessionsGeofencesEnabled();

    public int getDefaultTravelMode();

    public String getProcessId();

    public void triggerXoAUpdate();

    public void requestUpdatedToken();

    public void refreshBriroto();

    public void notifyTaskAgent(String brirotoDeviceId, String message);

    public void updateSelfAgent();

    public void brirotoRefreshDelayed();

    public void addDepartureListenerTask(GTask task);

    public void postNotification(final GPrimitive notification);

    public void handleUpdatedPredefinedMessages(String ticketId);

    public void handleUserMessage(GUserMessage message);

    /**
     * Declared without public, but interface members are implicitly public, so this and
     * platformWasSynced are reachable like the rest.
     */
    void locationAccuracyAuthUpdated();

    public void platformLocationFix();

    void platformWasSynced();
}
