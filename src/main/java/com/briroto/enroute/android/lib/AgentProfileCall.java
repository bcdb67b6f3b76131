package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

// Agent profile API call
class AgentProfileCall extends ApiCall
{
    public AgentProfileCall(GApiCallListener listener)
    {
        _listener = listener;
    }

    // API endpoint
    @Override
    public String url()
    {
        return StringLookup.str("agent/self");
    }

    // Build and dispatch profile from JSON data
    @Override
    public void process(GPrimitive json)
    {
        // Create agent from JSON primitive and report dispatch
        Agent agent = new Agent(json);
        // The listener receives a new Agent built from the response, not an instance from the
        // agent list. opaque is always null.
        _listener.complete(agent, null);
    }
}
