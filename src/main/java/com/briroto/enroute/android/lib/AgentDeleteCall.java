/*
 * Builds the agent's remove path from its numeric id. On response it ignores the body and passes
 * the same agent object back to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

class AgentDeleteCall extends ApiCall
{
    private GAgent _agent;

    public AgentDeleteCall(GAgent agent, GApiCallListener listener) {
        _listener = listener;
        _agent = agent;
    }

    @Override public String url() {
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + StringLookup.str("/remove");
    }

    @Override public void process(GPrimitive result) {
        _listener.complete(_agent, null);
    }
}
