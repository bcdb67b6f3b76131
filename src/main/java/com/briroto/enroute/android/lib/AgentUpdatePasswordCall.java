/*
 * Sends a new password for one agent to that agent's link-account endpoint, then returns the agent
 * to the listener once the server answers.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

// Agent update password API call
class AgentUpdatePasswordCall extends ApiCall
{
    public AgentUpdatePasswordCall(GAgent agent, String password, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
        _password = password;
    }

    // API endpoint
    @Override
    public String url()
    {
        // The agent id goes into the path, so the agent must be non-null when the URL is built.
        return StringLookup.str("agent/")
                + Helpers.toString(_agent.getId())
                + StringLookup.str("/link_account");
    }

    // Post account type and password profile as JSON root object
    @Override
    public GPrimitive post()
    {
        GPrimitive primitive = CoreFactory.createPrimitive(2);
        // The password is nested inside a profile object beside a type field rather than sent at
        // the top level.
        primitive.put(StringLookup.str("type"), StringLookup.str("tracking"));

        GPrimitive user = CoreFactory.createPrimitive(2);
        user.put(StringLookup.str("password"), _password);
        primitive.put(StringLookup.str("profile"), user);

        return primitive;
    }

    // Dispatch the response with the agent as opaque
    @Override
    public void process(GPrimitive json)
    {
        // The response is passed as obj and the agent as opaque; AgentUpdatePasswordTask reads
        // only the opaque value.
        _listener.complete(json, _agent);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GAgent   _agent;
    private String      _password;
}
