/*
 * Declares internal operations of the active-agents manager beyond its public interface: access to
 * the en route manager, start and stop for an organization, refreshing the active agents, and
 * handling loaded sessions.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GActiveAgentsManager;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;

public interface GActiveAgentsManagerPrivate extends GActiveAgentsManager {

    public GEnRouteManagerPrivate getEnRouteManager();

    public boolean start(GOrganization organization);

    public void stop();

    public void updateActiveAgents();

    public void sessionsLoadedHandler(GVector<GSession> sessions);
}
