package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

// Toggle agent shift API call (start shift or complete shift)
class AgentToggleShiftCall extends ApiCall
{
    public AgentToggleShiftCall(GAgent agent, boolean onShift, GApiCallListener listener)
    {
        // Save members
        _agent = agent;
        _onShift = onShift;
        _listener = listener;
    }

    @Override
    public String url()
    {
        // The path joins "agent/", the id and the suffix. For example, id 42 with onShift true
        // gives agent/42/start_shift, and false gives agent/42/complete_shift.
        String suffix = StringLookup.str(_onShift ? "/start_shift" : "/complete_shift");
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + suffix;
    }

    /**
     * The response body is ignored. The listener gets the same agent object passed in, unchanged
     * by this call.
     */
    @Override
    public void process(GPrimitive object)
    {
        // Report completion with the agent
        _listener.complete(_agent, null);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    // Data members
    private GAgent   _agent;
    private boolean     _onShift;
}
