package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Administers the agents of the organization.
 */
public interface GAgentManager extends GSource
{
    /**
     * Whether the manager has been started.
     * @return true if started
     */
    boolean isStarted();

    /**
     * Loads the agent list again.
     */
    void refresh();

    /**
     * The agents of the organization.
     * @return array of agents
     */
    GArray<GAgent> getAgents();

    /**
     * Finds an agent.
     * @param agentId the agent id
     * @return the agent, or null
     */
    GAgent findAgentById(long agentId);

    /**
     * Creates an agent.
     * @param name the agent name
     * @param email the agent email
     * @param role the agent role
     */
    void createAgent(String name, String email, String role);

    /**
     * Deletes an agent.
     * @param agent the agent
     */
    void deleteAgent(GAgent agent);

    void updateAgentName(GAgent agent, String name);

    void updateAgentPassword(GAgent agent, String password);

    void updateAgentAvatar(GAgent agent, GDrawable avatar);

    void updateAgentRoles(GAgent agent, GArray<String> roles);

    void updateAgentTags(GAgent agent, GArray<String> tags);

    /**
     * Sends feedback about the app.
     * @param data the feedback
     */
    void submitAgentFeedback(GPrimitive data);
}
