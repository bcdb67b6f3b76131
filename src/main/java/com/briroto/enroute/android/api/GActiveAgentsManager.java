package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Keeps the agents of the organization who are on a session, and tracks their tickets.
 */
public interface GActiveAgentsManager extends GSource
{
    /**
     * Whether the manager has been started.
     * @return true if started
     */
    boolean isStarted();

    /**
     * Loads the active sessions again.
     */
    void refresh();

    /**
     * The agents on a session.
     * @return array of active agents
     */
    GArray<GActiveAgent> getActiveAgents();

    /**
     * Finds an active agent.
     * @param agentId the agent id
     * @return the active agent, or null
     */
    GActiveAgent findActiveAgentByAgentId(long agentId);

    /**
     * Adds an active agent and starts viewing its ticket.
     * @param activeAgent the active agent
     */
    void registerActiveAgent(GActiveAgent activeAgent);

    /**
     * Starts polling the location of an active agent.
     * @param activeAgent the active agent
     */
    void startTracking(GActiveAgent activeAgent);

    /**
     * Stops polling the location of an active agent.
     * @param activeAgent the active agent
     */
    void stopTracking(GActiveAgent activeAgent);
}
