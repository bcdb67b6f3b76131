/*
 * Holds one agent's sessions and picks the earliest-created one as its best session, from which
 * the ticket is read through the session's operation. Sessions are added by the manager, agent
 * details are attached by updateAgent, and the tracking flag may only be switched on while such a
 * ticket exists.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GSession;

/* package */ class ActiveAgent implements GActiveAgentPrivate
{
    public ActiveAgent(long agentId)
    {
        _agentId = agentId;
        _bestSession = SESSION_INDEX_NONE;
        _sessions = new GVector<GSession>();
    }

    /** {@inheritDoc} */
    @Override
    public void addSession(GSession session)
    {
        // A session whose id is already stored replaces the stored one in place and leaves the
        // current best index as it is.
        for (int i = 0; i < _sessions.size(); ++i) {
            GSession foundSession = _sessions.elementAt(i);
            if (foundSession.getId() == session.getId()) {
                _sessions.setElementAt(session, i);
                return;
            }
        }

        _sessions.addElement(session);

        // Check if new session is better choice
        if (SESSION_INDEX_NONE == _bestSession) {
            _bestSession = _sessions.size() - 1;
        } else {
            // Only a strictly earlier creation time wins, so on a tie the first-added session
            // stays best; for times 50 then 40 the best index moves from 0 to 1.
            if (session.getCreatedTime() < _sessions.elementAt(_bestSession).getCreatedTime()) {
                _bestSession = _sessions.size() - 1;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateAgent(GAgent agent)
    {
        // A null record or one for a different agent id is ignored.
        if (agent != null && agent.getId() == _agentId) {
            _agent = agent;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isTracking()
    {
        return _tracking;
    }

    /** {@inheritDoc} */
    @Override
    public boolean setTracking(boolean tracking)
    {
        // Returns false only when turning tracking on without a ticket; turning it off always
        // succeeds.
        if (_tracking == tracking) {
            return true;
        } else {
            // we can't do startTracking() if we don't have a ticket
            if (getTicket() == null && tracking) {
                return false;
            }
            _tracking = tracking;
            return true;
        }
    }

    /** {@inheritDoc} */
    @Override
    public GAgent getAgent()
    {
        return _agent;
    }

    /** {@inheritDoc} */
    @Override
    public GSession getSession()
    {
        return (SESSION_INDEX_NONE == _bestSession) ? null : (GSession) _sessions.elementAt(_bestSession);
    }

    /** {@inheritDoc} */
    @Override
    public long getAgentId()
    {
        return _agentId;
    }

    /** {@inheritDoc} */
    @Override
    public GTicket getTicket()
    {
        GSession session = getSession();
        GOperation operation = (null == session) ? null : session.getOperation();
        return (null == operation) ? null : operation.getTicket();
    }

    private long _agentId;
    private GAgent _agent;
    private boolean _tracking;

    private GVector<GSession> _sessions;
    /**
     * Index into _sessions, or SESSION_INDEX_NONE until the first session is added.
     */
    private int _bestSession;

    private static final int SESSION_INDEX_NONE = -1;
}
