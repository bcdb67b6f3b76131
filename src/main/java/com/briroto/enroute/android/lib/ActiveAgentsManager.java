/*
 * Maintains the organization's active agents. Each session fetched from the server is grouped by
 * agent id into an ActiveAgent, stored both in an ordered vector and in an id-keyed hashtable, and
 * given agent records from the agent manager. start() must run first: it hooks listeners onto the
 * agent manager and the Briroto instance. stop() detaches them and nulls the shared state, after
 * which calls log or return early. refresh() issues an ActiveSessionListCall whose task result
 * reaches sessionsLoadedHandler, which rebuilds both collections and swaps them in. Invite tickets
 * are matched to agents by invite code and attached to the best session's operation, and changes
 * are broadcast through a CommonSource as event type 6.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GActiveAgent;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;

/* package */ class ActiveAgentsManager implements GActiveAgentsManagerPrivate
{
    /**
     * The manager is cast to its private interface for package hooks, and its handler backs the
     * CommonSource that delivers this manager's events.
     */
    public ActiveAgentsManager(GEnRouteManager enRouteManager)
    {
        _enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
        _commonSource = new CommonSource(H.str("ActiveAgentManager"), _enRouteManager.getHandler());
        _activeAgents = new GVector<GActiveAgent>();
        _activeAgentsIndex = new GHashtable<Long, GActiveAgent>();
    }

    // GActiveAgentsManagerPrivate

    /** {@inheritDoc} */
    @Override
    public boolean start(GOrganization organization)
    {
        // The organization is kept for the session-list request built on each refresh; start() has
        // no started check, so each call creates and registers a new pair of listener objects.
        _organization = organization;

        _agentManagerListener = new AgentManagerListener(Helpers.wrapThis(this));
        _enRouteManager.getAgentManager().addListener(_agentManagerListener);

        _inviteListener = new InviteListener(Helpers.wrapThis(this));
        _enRouteManager.getBriroto().addListener(_inviteListener);

        _started = true;

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void stop()
    {
        // A second stop() is logged and ignored, so the teardown below runs once.
        if (!_started) {
            Helpers.log(3, Helpers.staticString("ActiveAgentsManager stop() failed: already stopped"));
            return;
        }

        _started = false;

        // Briroto may already be gone at this point; the agent manager is used without a check.
        if (_enRouteManager.getBriroto() != null) {
            _enRouteManager.getBriroto().removeListener(_inviteListener);
        }
        _inviteListener = null;

        _enRouteManager.getAgentManager().removeListener(_agentManagerListener);
        _agentManagerListener = null;

        // Both collections are emptied and then nulled; afterwards getActiveAgents returns null,
        // and since _commonSource is also nulled, add and remove listener return false,
        // getListeners returns null and events are dropped.
        _activeAgentsIndex.clear();
        _activeAgentsIndex = null;
        _activeAgents.removeAllElements();
        _activeAgents = null;

        _organization = null;
        _enRouteManager = null;
        _commonSource = null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isStarted()
    {
        return _started;
    }

    /** {@inheritDoc} */
    @Override
    public void refresh() {
        if (!isStarted()) {
            Helpers.log(3, Helpers.staticString("ActiveAgentsManager refresh() failed: ActiveAgentsManager is not started"));
            return;
        }

        // Refreshing is asynchronous: this only starts the requests, and the collections change
        // later in sessionsLoadedHandler.
        syncActiveAgents();
    }

    /** {@inheritDoc} */
    @Override
    public GArray<GActiveAgent> getActiveAgents()
    {
        return _activeAgents;
    }

    /** {@inheritDoc} */
    @Override
    public GActiveAgent findActiveAgentByAgentId(long agentId)
    {
        // Agents are keyed by the agent id read from their sessions, so an agent with no loaded
        // session yields null.
        return _activeAgentsIndex.get(agentId);
    }

    /** {@inheritDoc} */
    @Override
    public void registerActiveAgent(GActiveAgent activeAgent)
    {
        if (!isStarted()) {
            Helpers.log(3, Helpers.staticString("ActiveAgentsManager registerActiveAgent() failed: ActiveAgentsManager is not started"));
            return;
        }

        // The agent may already have an existing invite code from which the ticket can
        // be obtained, so check first whether that's true

        String inviteCode = getInviteCodeForActiveAgent(activeAgent, true);
        // The lookup above passes true, which also writes the cleaned code back to the operation;
        // no session, no operation or no invite code all end here without any event.
        if (null == inviteCode) {
            Helpers.log(3, Helpers.staticString("ActiveAgentsManager registerActiveAgent() failed: invite code for agent not found"));
            return;
        }

        // Check if the ticket is known to the client

        GTicket ticket = _enRouteManager.getBriroto().getUserManager().findTicketByInviteCode(inviteCode);
        // A ticket already known locally is attached at once and announced as type 6, code 2; the
        // decode that follows still runs, and if its result arrives as a type-1 Briroto event with
        // the user-ticket flag, the same agent can be announced again.
        if (null != ticket) {
            setTicket(activeAgent, ticket);
            activeAgentRegistered(activeAgent);
        }

        // Attempt to get ticket from invite code. If this succeeds it's still possible
        // we already have the ticket from above, but it won't hurt to double-check

        _enRouteManager.getBriroto().decodeInvite(inviteCode, 1);
    }

    /** {@inheritDoc} */
    @Override
    public void startTracking(GActiveAgent activeAgent)
    {
        if (!isStarted()) {
            Helpers.log(3, Helpers.staticString("ActiveAgentsManager startTracking() failed: ActiveAgentsManager is not started"));
            return;
        }

        // The agent must hold a ticket through its best session's operation, because the user is
        // read from it without a null check.
        _enRouteManager.getBriroto().getUserManager().startTracking(activeAgent.getTicket().getUser());
    }

    /** {@inheritDoc} */
    @Override
    public void stopTracking(GActiveAgent activeAgent)
    {
        if (!isStarted()) {
            Helpers.log(3, Helpers.staticString("ActiveAgentsManager stopTracking() failed: ActiveAgentsManager is not started"));
            return;
        }

        _enRouteManager.getBriroto().getUserManager().stopTracking(activeAgent.getTicket().getUser());
    }

    // GActiveAgentsManagerPrivate

    /** {@inheritDoc} */
    @Override
    public GEnRouteManagerPrivate getEnRouteManager()
    {
        return _enRouteManager;
    }

    /** {@inheritDoc} */
    @Override
    public void updateActiveAgents()
    {
        if (!isStarted()) {
            return;
        }

        // Agent records are re-applied to the current agents in place, and a change event is sent
        // even if no record was found.
        updateActiveAgentsWithAgentInfo(_activeAgents);

        // Send appropriate notifications
        activeAgentsSynced();
    }

    /** {@inheritDoc} */
    @Override
    public void sessionsLoadedHandler(GVector<GSession> sessions)
    {
        if (!isStarted()) {
            return;
        }

        // Sort and organize the sessions

        GVector<GActiveAgent> activeAgents = new GVector<GActiveAgent>();
        // The new collections are filled locally and assigned to the fields only once complete, so
        // the fields never hold a half-built set.
        GHashtable<Long, GActiveAgent> activeAgentsIndex = new GHashtable<Long, GActiveAgent>();

        GActiveAgentPrivate foundActiveAgent;
        Long agentIdKey;
        long agentId;

        for (int i = 0; i < sessions.size(); ++i) {
            GSession session = sessions.elementAt(i);
            agentId = session.getAgentId();
            agentIdKey = agentId;
            foundActiveAgent = (GActiveAgentPrivate) activeAgentsIndex.get(agentIdKey);
            // Agents appear in order of their first session; for sessions of agents 7, 9, 7 the
            // result is [7, 9], with agent 7 holding two sessions.
            if (null == foundActiveAgent) {
                foundActiveAgent = new ActiveAgent(agentId);
                activeAgents.addElement(foundActiveAgent);
                activeAgentsIndex.put(agentIdKey, foundActiveAgent);
            }

            // addSession replaces a session with the same id and otherwise keeps the
            // earliest-created one as best.
            foundActiveAgent.addSession(session);
        }

        // Make sure any additional agent information we have is applied

        updateActiveAgentsWithAgentInfo(activeAgents);

        // Now use the newly organized material

        _activeAgents = activeAgents;
        _activeAgentsIndex = activeAgentsIndex;

        // Send appropriate notifications
        activeAgentsSynced();
    }

    public void platformInviteTicket(GUserTicket userTicket)
    {
        if (!isStarted()) {
            return;
        }

        // The ticket is passed to viewTicket before it is matched to an agent.
        _enRouteManager.getBriroto().viewTicket(userTicket);

        GTicket ticket = userTicket.getTicket();
        GUser user = userTicket.getUser();

        registerTicketToCorrectAgent(ticket, user);
    }

    // Listener

    /** {@inheritDoc} */
    @Override
    public boolean addListener(GListener listener)
    {
        // After stop() has cleared the source, listener calls return false or null.
        return (_commonSource != null) ? _commonSource.addListener(listener) : false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeListener(GListener listener)
    {
        return (_commonSource != null) ? _commonSource.removeListener(listener) : false;
    }

    /** {@inheritDoc} */
    @Override
    public GArray<GListener> getListeners()
    {
        return (_commonSource != null) ? _commonSource.getListeners() : null;
    }

    /** {@inheritDoc} */
    @Override
    public void eventsOccurred(GSource source, int type, int code, Object data, Object extra)
    {
        if (_commonSource == null) {
            return;
        }

        _commonSource.eventsOccurred(source, type, code, data, extra);
    }

    // Notifications

    public void activeAgentsChanged()
    {
        // Change events use type 6, code 1 with no payload.
        eventsOccurred((GSource) Helpers.wrapThis(this), 6, 1, null, null);
    }

    public void activeAgentRegistered(GActiveAgent activeAgent)
    {
        // Registration events use type 6, code 2 and carry the agent as data.
        eventsOccurred((GSource) Helpers.wrapThis(this), 6, 2, activeAgent, null);
    }

    // Internal

    private void setTicket(GActiveAgent activeAgent, GTicket ticket)
    {
        GSession session = activeAgent.getSession();
        GOperation operation = ((null == session) ? null : session.getOperation());
        // With no session or no operation the ticket is not stored anywhere.
        if (null != operation) {
            ((GOperationPrivate) operation).setTicket(ticket);
        }
    }

    private void registerTicketToCorrectAgent(GTicket ticket, GUser user)
    {
        // There may be an active agent that can put this information to good use
        String ticketCode = (null == ticket) ? null : ticket.getCode();
        String agentCode;
        // Only the first agent whose stored invite code equals the ticket code receives the
        // ticket; a null ticket or null ticket code matches nothing.
        for (GActiveAgent activeAgent : _activeAgents) {
            agentCode = getInviteCodeForActiveAgent(activeAgent, false);
            if ((null != ticketCode) && Helpers.safeEquals(ticketCode, agentCode)) {
                setTicket(activeAgent, ticket);
                activeAgentRegistered(activeAgent);
                break;
            }
        }
    }

    private String getInviteCodeForActiveAgent(GActiveAgent activeAgent, boolean clean)
    {
        GSession session = activeAgent.getSession();
        GOperation operation = ((null == session) ? null : session.getOperation());
        String inviteCode = (null == operation) ? null : operation.getInviteCode();

        // Cleaning also updates the operation, so the stored code stays in its cleaned form for
        // later comparisons.
        if ((true == clean) && (null != inviteCode)) {
            inviteCode = _enRouteManager.getBriroto().cleanupInviteCode(inviteCode);
            ((GOperationPrivate) operation).setInviteCode(inviteCode);
        }

        return inviteCode;
    }

    private void syncActiveAgents()
    {
        // Starts the session request, whose result reaches sessionsLoadedHandler through
        // ActiveAgentSessionListTask, and asks the agent manager to refresh its records.
        _enRouteManager.getRequestManager().invokeCall(new ActiveSessionListCall(_organization, new ActiveAgentSessionListTask(Helpers.wrapThis(this))));
        _enRouteManager.getAgentManager().refresh();
    }

    private void activeAgentsSynced()
    {
        activeAgentsChanged();
    }

    private void updateActiveAgentsWithAgentInfo(GVector<GActiveAgent> activeAgents)
    {
        GActiveAgentPrivate activeAgent;
        GAgent agent;
        for (int i = 0; i < activeAgents.size(); ++i) {
            activeAgent = (GActiveAgentPrivate) activeAgents.elementAt(i);
            // An agent the agent manager does not know keeps its previous record, which for a
            // newly built ActiveAgent is null.
            agent = _enRouteManager.getAgentManager().findAgentById(activeAgent.getAgentId());
            if (null != agent) {
                activeAgent.updateAgent(agent);
            }
        }
    }

    // Results handlers

    protected void activeAgentListCompleted(GVector<GSession> sessions) {
        // A successful task result is handled like any other session load.
        sessionsLoadedHandler(sessions);
    }

    protected void activeAgentListFailed(String errors) {
    }

    private class InviteListener extends EventListenerBase
    {
        public InviteListener(ActiveAgentsManager activeAgentsManager)
        {
            _activeAgentsManager = activeAgentsManager;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int eventType, int flags, Object data)
        {
            // Only type-1 events with flag 0x100000 are treated as carrying a GUserTicket in data;
            // all other events are ignored.
            if (1 == eventType) {
                boolean supportsUserTickets = ((0x100000 & flags) != 0);
                if (supportsUserTickets) {
                    GUserTicket userTicket = (GUserTicket) data;
                    _activeAgentsManager.platformInviteTicket(userTicket);
                }
            }
        }

        private ActiveAgentsManager _activeAgentsManager;
    }

    private class AgentManagerListener implements GListener
    {
        public AgentManagerListener(ActiveAgentsManager activeAgentsManager)
        {
            _activeAgentsManager = activeAgentsManager;
        }

        @Override
        public void eventsOccurred(GSource source, int type, int code, Object data, Object extra)
        {
            // Type 3 with code bit 1 or bit 2 re-applies agent data; code 3 sets both bits and so
            // runs updateActiveAgents twice, sending two change events.
            if (3 == type) {
                if ((code & 1) != 0) {
                    _activeAgentsManager.updateActiveAgents();
                }
                if ((code & 2) != 0) {
                    _activeAgentsManager.updateActiveAgents();
                }
            }
        }

        private ActiveAgentsManager _activeAgentsManager;
    }

    // Task implementation

    private class ActiveAgentSessionListTask extends ApiCall.ApiListenerBase
    {
        public ActiveAgentSessionListTask(ActiveAgentsManager activeAgentsManager)
        {
            _enRouteManager = activeAgentsManager._enRouteManager;
            _activeAgentsManager = activeAgentsManager;
        }

        /** {@inheritDoc} */
        @Override
        public void complete(Object result, Object extra)
        {
            // The result is cast to the session vector that ActiveSessionListCall.process builds.
            _activeAgentsManager.activeAgentListCompleted((GVector<GSession>) result);
        }

        /** {@inheritDoc} */
        @Override
        public void failed(String errors)
        {
            _activeAgentsManager.activeAgentListFailed(errors);
        }

        private ActiveAgentsManager _activeAgentsManager;
    }

    private GEnRouteManagerPrivate _enRouteManager;
    private GSource _commonSource;
    private GOrganization _organization;
    /**
     * Agents in first-seen session order; replaced as a whole on each session load.
     */
    private GVector<GActiveAgent> _activeAgents;
    /**
     * The same agents keyed by agent id; it stays in step with _activeAgents because both are
     * replaced together.
     */
    private GHashtable<Long, GActiveAgent> _activeAgentsIndex;

    private GListener _agentManagerListener;
    private GEventListener _inviteListener;

    /**
     * Set by start() and cleared by stop(); most public operations check it first.
     */
    private boolean _started;
}
