package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

// Agent update tags API call
class AgentUpdateTagsCall extends ApiCall
{
    public AgentUpdateTagsCall(GAgent agent, GArray<String> tags, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
        _tags = tags;
    }

    // API endpoint
    @Override
    public String url()
    {
        // Built from "agent/", the agent id and "/update"; for example, id 7 gives agent/7/update.
        // Only the tags field is sent to it.
        return StringLookup.str("agent/") + Helpers.toString(_agent.getId()) + StringLookup.str("/update");
    }

    // Post tags as JSON root object
    @Override
    public GPrimitive post()
    {
        // The body has the shape {"tags": ["x", "y"]}. An empty tags array sends {"tags": []}, and
        // a null one throws when iterated.
        GPrimitive primitive = CoreFactory.createPrimitive(2);
        GPrimitive tags = CoreFactory.createPrimitive(1);
        for (String tag : _tags)
        {
            tags.put(tag);
        }
        primitive.put(StringLookup.str("tags"), tags);
        return primitive;
    }

    // Build and dispatch agent from JSON data
    @Override
    public void process(GPrimitive json)
    {
        // Create agent from JSON primitive and report dispatch
        Agent agent = new Agent(json);
        // AgentUpdateTagsTask reads this Agent from obj, and the manager merges it into the list
        // by id.
        _listener.complete(agent, null);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GAgent   _agent;
    private GArray<String> _tags;
}
