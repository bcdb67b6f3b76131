package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

// Agent update name API call
class AgentUpdateNameCall extends ApiCall
{
    public AgentUpdateNameCall(GAgent agent, String name, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
        _name = name;
    }

    // API endpoint
    @Override
    public String url()
    {
        // Built from "agent/", the agent id and "/profile_update"; for example, id 7 gives
        // agent/7/profile_update.
        return StringLookup.str("agent/")
                + Helpers.toString(_agent.getId())
                + StringLookup.str("/profile_update");
    }

    // Post name as JSON root object
    @Override
    public GPrimitive post()
    {
        // The body carries only the name, shaped as {"name": <name>}.
        GPrimitive primitive = CoreFactory.createPrimitive(2);
        primitive.put(StringLookup.str("name"), _name);
        return primitive;
    }

    // Build and dispatch agent from JSON data
    @Override
    public void process(GPrimitive json)
    {
        // Create agent from JSON
        Agent agent = new Agent(json);
        // opaque is null. AgentUpdateNameTask takes the parsed Agent from obj, and the manager
        // merges it into the cached agent with the same id.
        _listener.complete(agent, null);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GAgent   _agent;
    private String      _name;
}
