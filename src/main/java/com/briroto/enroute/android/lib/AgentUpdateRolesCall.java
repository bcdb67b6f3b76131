package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

// Agent update roles API call
class AgentUpdateRolesCall extends ApiCall
{
    public AgentUpdateRolesCall(GAgent agent, GArray<String> roles, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
        _roles = roles;
    }

    // API endpoint
    @Override
    public String url()
    {
        // Built from "agent/", the agent id and "/set_roles"; for example, id 7 gives
        // agent/7/set_roles.
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + StringLookup.str("/set_roles");
    }

    // Post roles as JSON root array
    @Override
    public GPrimitive post()
    {
        // The body is a bare array in the given order, e.g. ["a", "b"]. An empty roles array sends
        // [], and a null one throws when iterated.
        GPrimitive primitive = CoreFactory.createPrimitive(1);
        for (String role : _roles)
        {
            primitive.put(role);
        }
        return primitive;
    }

    // Build and dispatch agent from JSON data
    @Override
    public void process(GPrimitive json)
    {
        // Create agent from JSON primitive and report dispatch
        Agent agent = new Agent(json);
        // AgentUpdateRolesTask reads this Agent from obj, and the manager merges it into the list
        // by id.
        _listener.complete(agent, null);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GAgent   _agent;
    private GArray<String> _roles;
}
