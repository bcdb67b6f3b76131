/*
 * Keeps an in-memory list of an organization's agents and turns list, create, update, delete and
 * feedback requests into API calls sent through the en-route manager's request manager. Each
 * public request method checks the started flag, then passes a call object and a matching inner
 * task to invokeCall. The task later calls back one of the protected result handlers. Those
 * handlers merge returned agents into the shared list and its id index, register each agent's user
 * with the user manager, and send events to listeners through the common source. start must run
 * before refresh or any request, and stop nulls the list, manager, organization and source.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GUserManagerPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrganization;

// Implementation of the GAgentManager interface
class AgentManager implements GAgentManagerPrivate
{
    public AgentManager(GEnRouteManager enRouteManager)
    {
        // The cast requires the passed manager to implement the private interface. Its request
        // manager, handler, Briroto object and self agent are all used later.
        _enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
        // This source holds the listeners and dispatches events using the en-route manager's
        // handler.
        _commonSource = new CommonSource(StringLookup.str("AgentManager"), _enRouteManager.getHandler());
        _agents = new GVector<GAgent>();
        _agentsIndex = new GHashtable<Long, GAgent>();
    }

    @Override
    public boolean start(GOrganization organization)
    {
        // The organization is kept for refresh, which passes it to the agent list call. start does
        // not load agents itself, so refresh must be called to fill the list.
        _organization = organization;
        _started = true;
        return true;
    }

    @Override
    public void stop()
    {
        // After this, getAgents returns null and the listener methods return false or null,
        // because each of them checks the nulled source.
        _started = false;
        _agentsIndex.clear();
        _agents = null;
        _enRouteManager = null;
        _organization = null;
        _commonSource = null;
    }

    @Override
    public boolean isStarted()
    {
        return _started;
    }

    @Override
    public void refresh()
    {
        // If not started or no current
        // organization, then exit immediately
        if(!isStarted() ||
            _organization == null)
        {
            // A refresh failure is only logged; no event reaches listeners.
            Helpers.log(3, Helpers.staticString("AgentManager refresh() failed: AgentManager not started"));
            return;
        }

        // Reload agents
        loadAgents();
    }

    @Override
    public GArray<GAgent> getAgents()
    {
        // Returns the field itself, so it reflects later in-place merges and removals. After a
        // full reload, _agents is a different vector instance.
        return _agents;
    }

    @Override
    public void createAgent(String name, String email, String role)
    {
        // Exit immediately if not started
        if(!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager createAgent() failed: AgentManager not started"));
            return;
        }

        // Kick off create agent call
        // The call takes (username, name, password): the email is the login, and the role is not
        // sent since the call always asks for the "agent" role
        _enRouteManager.getRequestManager().invokeCall(new AgentCreateCall(email, name, null, new AgentCreateTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentName(GAgent agent, String name)
    {
        // Exit immediately if not started
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentName() failed: AgentManager not started"));
            return;
        }

        // Kick off update agent name call
        _enRouteManager.getRequestManager().invokeCall(new AgentUpdateNameCall(agent, name, new AgentUpdateNameTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentPassword(GAgent agent, String password)
    {
        // Exit immediately if not started
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentPassword() failed: AgentManager not started"));
            return;
        }

        // Kick off update agent password call
        _enRouteManager.getRequestManager().invokeCall(new AgentUpdatePasswordCall(agent, password, new AgentUpdatePasswordTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentAvatar(GAgent agent, GDrawable avatar)
    {
        // Exit immediately if not started or invalid agent or image
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentAvatar() failed: AgentManager not started"));
            return;
        }
        else if (agent == null || avatar == null)
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentAvatar() failed: agent or image is null"));
            return;
        }

        // Insure we have good image data
        // and attempt to compress the image if not
        GDrawablePrivate drawable = (GDrawablePrivate) avatar;
        // A drawable with no buffer is compressed first because the avatar call posts getBuffer()
        // and getLength() as the request body. If compression fails, the method returns without
        // logging or dispatching a failure event.
        if (drawable.getBuffer() == null && !drawable.compress())
        {
            return;
        }

        // Kick off update agent avatar call
        _enRouteManager.getRequestManager().invokeCall(new AgentUpdateAvatarCall(agent, avatar, new AgentUpdateAvatarTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentRoles(GAgent agent, GArray<String> roles)
    {
        // Exit immediately if not started
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentRoles() failed: AgentManager not started"));
            return;
        }

        // Kick off update agent roles call
        _enRouteManager.getRequestManager().invokeCall(new AgentUpdateRolesCall(agent, roles, new AgentUpdateRolesTask(Helpers.wrapThis(this))));
    }

    @Override
    public void updateAgentTags(GAgent agent, GArray<String> tags)
    {
        // Exit immediately if not started
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager updateAgentTags() failed: AgentManager not started"));
            return;
        }

        // Kick off update agent tags call
        _enRouteManager.getRequestManager().invokeCall(new AgentUpdateTagsCall(agent, tags, new AgentUpdateTagsTask(Helpers.wrapThis(this))));
    }

    @Override
    public void deleteAgent(GAgent agent)
    {
        // Exit immediately if not started
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager deleteAgent() failed: AgentManager not started"));
            return;
        }

        // Immediately remove agent from agents array
        _agents.removeElement(agent);
        // The index is rebuilt from scratch rather than having one entry removed: it is cleared,
        // then every remaining agent is re-added, so the removed agent's id no longer resolves.
        _agentsIndex.clear();
        updateAgentsIndex(_agents);
        // Listeners hear of the removal before the server call is even sent. If the call fails,
        // agentDeleteFailed reloads the list through refresh, which brings the agent back if the
        // server still has it.
        agentsChanged();

        // Kick off delete agent call
        _enRouteManager.getRequestManager().invokeCall(new AgentDeleteCall(agent, new AgentDeleteTask(Helpers.wrapThis(this))));
    }

    @Override
    public void submitAgentFeedback(GPrimitive data)
    {
        // Exit immediately if not started
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("AgentManager submitAgentFeedback() failed: AgentManager not started"));
            return;
        }

        // Kick off agent feedback submission call
        _enRouteManager.getRequestManager().invokeCall(new AgentFeedbackSubmissionCall(data, new AgentFeedbackSubmissionTask(Helpers.wrapThis(this))));
    }

    @Override
    public GAgent findAgentById(long agentId)
    {
        // Boxing to Long selects the private Long overload, which reads the index. Passing the
        // primitive would resolve to this same method again and recurse. The result is null when
        // no agent with that id is indexed.
        return findAgentById(Long.valueOf(agentId));
    }

    @Override
    public boolean addListener(GListener listener)
    {
        // _commonSource is null only after stop, so adding or removing listeners then returns
        // false.
        return _commonSource == null
                ? false
                : _commonSource.addListener(listener);
    }

    @Override
    public boolean removeListener(GListener listener)
    {
        return _commonSource == null
                ? false
                : _commonSource.removeListener(listener);
    }

    @Override
    public GArray<GListener> getListeners()
    {
        return _commonSource == null
                ? null
                : _commonSource.getListeners();
    }

    @Override
    public void eventsOccurred(GSource source, int eventMask, int eventCode, Object extra1, Object extra2)
    {
        // Exit immediately if we are no longer started
        if (_commonSource == null)
        {
            // Events raised after stop are dropped here, including those from the dispatch helpers
            // below.
            return;
        }

        // Report event to the listeners
        _commonSource.eventsOccurred(source, eventMask, eventCode, extra1, extra2);
    }

    /**
     * The result arrives in AgentListTask.complete, which calls agentsLoaded, which replaces the
     * whole list.
     */
    private void loadAgents()
    {
        // Create agents list call
        _enRouteManager.getRequestManager().invokeCall(new AgentListCall(_organization, new AgentListTask(Helpers.wrapThis(this))));
    }

    private void replaceAgentList(GArray<GAgent> agents)
    {
        // A fresh vector is built so that agents missing from the new server list are dropped,
        // while agents already known keep their object identity, merged with the new data.
        GVector<GAgent> mergedAgents = new GVector<GAgent>();
        mergeInAgents(mergedAgents, agents, true);
        // Clearing must come after the merge, because mergeInAgents looks up existing agents in
        // the old index; clearing first would make every agent count as new. Example: old [A id 1,
        // B id 2] and new [A' id 1, C id 3] give [A merged with A', C], and the index becomes {1:
        // A, 3: C}.
        _agentsIndex.clear();
        _agents = mergedAgents;
        agentListUpdated();
    }

    private void mergeAgentList(GArray<GAgent> agents)
    {
        // Merges into the existing vector. A known id updates the stored agent in place and is not
        // added again; an unknown id is appended. The index is not cleared, so entries are only
        // added or overwritten.
        mergeInAgents(_agents, agents, false);
        agentListUpdated();
    }

    private void mergeInAgents(GVector<GAgent> mergedAgents, GArray<GAgent> agents, boolean addUnmatched)
    {
        for (GAgent newAgent : agents)
        {
            // The lookup uses the current index, so the index must be in step with the agents
            // already held.
            GAgentPrivate oldAgent = (GAgentPrivate) _agentsIndex.get(newAgent.getId());
            if (oldAgent != null)
            {
                oldAgent.merge(newAgent);
                // Known agents are re-added only when building a new vector; when merging into
                // _agents they are already present.
                if (addUnmatched)
                {
                    mergedAgents.addElement(oldAgent);
                }
            }
            else
            {
                mergedAgents.addElement(newAgent);
            }
        }
    }

    private void agentListUpdated()
    {
        // The order matters: the index is updated and users are registered before the change
        // event, so listeners reacting to it can find new agents by id.
        updateAgentsIndex(_agents);
        registerAgentUsers(_agents);
        agentsChanged();
    }

    private void updateAgentsIndex(GArray<GAgent> agents)
    {
        for (int i = 0, len = agents.length(); i < len; ++i)
        {
            GAgent agent = agents.at(i);
            // put overwrites any earlier entry with the same id, so the last agent with a given id
            // wins.
            _agentsIndex.put(agent.getId(), agent);
        }
    }

    /**
     * Each agent's Briroto username is used as a user id. A user is created and added when the
     * user manager has none, and it is refreshed on every list update, so a list of 20 agents
     * means 20 refreshes.
     */
    private void registerAgentUsers(GArray<GAgent> agents)
    {
        GBrirotoPrivate         briroto = (GBrirotoPrivate) _enRouteManager.getBriroto();
        GUserManagerPrivate  userManager = (GUserManagerPrivate) briroto.getUserManager();

        for (int i = 0, len = agents.length(); i < len; ++i)
        {
            String userId = agents.at(i).getBrirotoUsername();
            GUserPrivate user = userManager.findUserByUserId(userId);
            if (user == null)
            {
                user = LibFactory.createUser();
                user.setId(userId);
                userManager.addUser(user);
            }
            // Refresh runs for found and newly created users alike. The next line casts the avatar
            // to GImagePrivate and attaches the Briroto image cache on every pass.
            userManager.refreshUser(user);
            ((GImagePrivate)user.getAvatar()).attachCache(briroto.getImageCache());
        }
    }

    // Wrapper API for find agent by id
    private GAgent findAgentById(Long agentId)
    {
        // Returns null when the id is absent, including after stop, which clears the index.
        return _agentsIndex.get(agentId);
    }

    // HTTP-to-agent manager interfacing API
    protected void agentsLoaded(GVector<GAgent> agents)
    {
        replaceAgentList(agents);
    }

    /**
     * A load failure dispatches no event and leaves the current list as it was.
     */
    protected void agentsFailedToLoad(String msg)
    {
    }

    protected void newAgentCreated(GAgent agent)
    {
        // The single result is wrapped in a vector so it goes through the same merge, index update
        // and user registration as a full list. Listeners then get a change event followed by the
        // created event.
        GVector<GAgent> singleAgent = new GVector<GAgent>();
        singleAgent.addElement(agent);
        mergeAgentList(singleAgent);
        agentCreated(agent);        // dispatch create agent event to listeners
    }

    protected void newAgentFailedToCreate(String msg)
    {
        agentFailedToCreate(msg);   // dispatch failure to create
    }

    protected void agentNameUpdated(GAgent agent)
    {
        GVector<GAgent> singleAgent = new GVector<GAgent>();
        singleAgent.addElement(agent);
        mergeAgentList(singleAgent);
        agentUpdated(agent);        // dispatch update agent event to listeners
    }

    protected void agentNameUpdateFailed(String msg)
    {
        agentFailedToUpdate(msg);   // dispatch failure to update
    }

    protected void agentPasswordUpdated(GAgent agent)
    {
        // The password result carries the request's own agent, passed back as opaque, not server
        // data. So nothing is merged and only the update event is sent.
        agentUpdated(agent);        // dispatch update agent event to listeners
    }

    protected void agentPasswordUpdateFailed(String msg)
    {
        agentFailedToUpdate(msg);  // dispatch failure to update
    }

    protected void agentAvatarUpdated(GAgent agent)
    {
        // As with the password result, the agent comes from the request through opaque, so the
        // list is not merged.
        agentUpdated(agent);        // dispatch update agent event to listeners
    }

    protected void agentAvatarUpdateFailed(String msg)
    {
        agentFailedToUpdate(msg);  // dispatch failure to update
    }

    protected void agentRolesUpdated(GAgent agent)
    {
        GVector<GAgent> singleAgent = new GVector<GAgent>();
        singleAgent.addElement(agent);
        mergeAgentList(singleAgent);
        agentUpdated(agent);        // dispatch update agent event to listeners
    }

    protected void agentRolesUpdateFailed(String msg)
    {
        agentFailedToUpdate(msg);  // dispatch failure to update
    }

    protected void agentTagsUpdated(GAgent agent)
    {
        GVector<GAgent> singleAgent = new GVector<GAgent>();
        singleAgent.addElement(agent);
        mergeAgentList(singleAgent);
        agentUpdated(agent);        // dispatch update agent event to listeners
    }

    protected void agentTagsUpdateFailed(String msg)
    {
        agentFailedToUpdate(msg);  // dispatch failure to update
    }

    protected void agentDeleted(GAgent agent)
    {
        // deleteAgent already took the agent out of the list, so success only repeats the change
        // event.
        agentsChanged();
    }

    protected void agentDeleteFailed(String msg)
    {
        // Reloads the full list from the server, so an agent removed early by deleteAgent
        // reappears if it still exists. refresh does nothing if the manager is stopped or has no
        // organization.
        refresh();
    }

    protected void agentUpdated(GAgent agent)
    {
        // Trigger agent updated
        spreadAgentUpdated(agent);

        // Look for self agent updatd
        if (_enRouteManager.getSelfAgent().getId() == agent.getId())
        {
            // The en-route manager is told only when the updated agent's id matches the self
            // agent's id.
            _enRouteManager.selfAgentUpdated(agent);
        }
    }

    protected void agentFeedbackSubmitted()
    {
    }

    protected void agentFeedbackSubmissionFailed(String msg)
    {
    }

    // Event dispatch API
    public void agentsChanged()
    {
        // Every dispatch here passes 3 as the mask, with codes 1, 2, 4, 8 and 16, which are
        // distinct powers of two. Created and updated events carry the agent as extra1; failure
        // events carry the message.
        eventsOccurred(Helpers.wrapThis(this), 3, 1, null, null);
    }

    public void agentCreated(GAgent agent)
    {
        eventsOccurred(Helpers.wrapThis(this), 3, 2, agent, null);
    }

    public void agentFailedToCreate(String message)
    {
        eventsOccurred(Helpers.wrapThis(this), 3, 4, message, null);
    }

    public void spreadAgentUpdated(GAgent agent)
    {
        eventsOccurred(Helpers.wrapThis(this), 3, 8, agent, null);
    }

    public void agentFailedToUpdate(String message)
    {
        eventsOccurred(Helpers.wrapThis(this), 3, 16, message, null);
    }

    // Inner classes for handling API call results
    private class AgentListTask extends ApiCall.ApiListenerBase
    {
        /**
         * Each task holds the manager and forwards a call's outcome to one of its protected
         * handlers. complete receives the call's result as obj and its extra value as opaque.
         */
        private AgentManager _agentManager;

        public AgentListTask(AgentManager agentManager)
        {
            _enRouteManager = agentManager._enRouteManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object obj, Object opaque)
        {
            // The list call is expected to deliver a GVector of agents; this cast is unchecked.
            GVector<GAgent> agents = (GVector<GAgent>) obj;
            _agentManager.agentsLoaded(agents);
        }

        @Override
        public void failed(String msg)
        {
            _agentManager.agentsFailedToLoad(msg);
        }
    }

    private class AgentCreateTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentCreateTask(AgentManager agentManager)
        {
            _enRouteManager = agentManager._enRouteManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object obj, Object opaque)
        {
            GAgent agent = (GAgent) obj;
            _agentManager.newAgentCreated(agent);
        }

        @Override
        public void failed(String msg)
        {
            _agentManager.newAgentFailedToCreate(msg);
        }
    }

    private class AgentUpdateNameTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdateNameTask(AgentManager agentManager)
        {
            _enRouteManager = agentManager._enRouteManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object obj, Object opaque)
        {
            GAgent agent = (GAgent) obj;
            _agentManager.agentNameUpdated(agent);
        }

        @Override
        public void failed(String msg)
        {
            _agentManager.agentNameUpdateFailed(msg);
        }
    }

    private class AgentUpdatePasswordTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdatePasswordTask(AgentManager agentManager)
        {
            _enRouteManager = agentManager._enRouteManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object obj, Object opaque)
        {
            // AgentUpdatePasswordCall.process passes the response as obj and the request's agent
            // as opaque, so the agent is read from opaque here.
            GAgent agent = (GAgent) opaque;
            _agentManager.agentPasswordUpdated(agent);
        }

        @Override
        public void failed(String msg)
        {
            _agentManager.agentPasswordUpdateFailed(msg);
        }
    }

    private class AgentUpdateAvatarTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdateAvatarTask(AgentManager agentManager)
        {
            _enRouteManager = agentManager._enRouteManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object obj, Object opaque)
        {
            // AgentUpdateAvatarCall also passes the agent as opaque and the response as obj.
            GAgent agent = (GAgent) opaque;
            _agentManager.agentAvatarUpdated(agent);
        }

        @Override
        public void failed(String msg)
        {
            _agentManager.agentAvatarUpdateFailed(msg);
        }
    }

    private class AgentUpdateRolesTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdateRolesTask(AgentManager agentManager)
        {
            _enRouteManager = agentManager._enRouteManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object obj, Object opaque)
        {
            GAgent agent = (GAgent) obj;
            _agentManager.agentRolesUpdated(agent);
        }

        @Override
        public void failed(String msg)
        {
            _agentManager.agentRolesUpdateFailed(msg);
        }
    }

    private class AgentUpdateTagsTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdateTagsTask(AgentManager agentManager)
        {
            _enRouteManager = agentManager._enRouteManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object obj, Object opaque)
        {
            GAgent agent = (GAgent) obj;
            _agentManager.agentTagsUpdated(agent);
        }

        @Override
        public void failed(String msg)
        {
            _agentManager.agentTagsUpdateFailed(msg);
        }
    }

    private class AgentDeleteTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentDeleteTask(AgentManager agentManager)
        {
            _enRouteManager = agentManager._enRouteManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object obj, Object opaque)
        {
            GAgent agent = (GAgent) obj;
            _agentManager.agentDeleted(agent);
        }

        @Override
        public void failed(String msg)
        {
            _agentManager.agentDeleteFailed(msg);
        }
    }

    private class AgentFeedbackSubmissionTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentFeedbackSubmissionTask(AgentManager agentManager)
        {
            _enRouteManager = agentManager._enRouteManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object obj, Object opaque)
        {
            // The response object is ignored; only success is reported.
            _agentManager.agentFeedbackSubmitted();
        }

        @Override
        public void failed(String msg)
        {
            _agentManager.agentFeedbackSubmissionFailed(msg);
        }
    }

    // Members
    private GEnRouteManagerPrivate  _enRouteManager;
    /**
     * Set by start and required by refresh; stop sets it to null.
     */
    private GOrganization               _organization;
    /**
     * The ordered agent list. replaceAgentList reassigns it, while merges and deleteAgent change
     * it in place.
     */
    private GVector<GAgent>                _agents;
    /**
     * Maps each agent id to the agent object held in _agents, and is rebuilt or extended after
     * every list change.
     */
    private GHashtable<Long, GAgent>       _agentsIndex;
    /**
     * Null after stop, which every listener and dispatch method checks.
     */
    private GSource                 _commonSource;
    /**
     * Gates every public request method; stop clears it.
     */
    private boolean                     _started;
}
