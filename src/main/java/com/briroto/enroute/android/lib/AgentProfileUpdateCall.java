package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

// Update agent profile API call
class AgentProfileUpdateCall extends ApiCall
{
    public AgentProfileUpdateCall(GApiCallListener listener)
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
        // Same endpoint and result as AgentProfileCall: a new Agent parsed from the response, with
        // null opaque.
        _listener.complete(agent, null);
    }

    // Data members
    private String  _name;
    private String  _password;
}
