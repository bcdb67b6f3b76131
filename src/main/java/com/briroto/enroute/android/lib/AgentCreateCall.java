/*
 * Posts a new agent's username, name and optional password, with type "tracking" and a single
 * "agent" role, to the create_agent endpoint. It then treats the response as the created agent's
 * payload, parses it into an Agent and hands that to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

class AgentCreateCall extends ApiCall
{
    private String _username;
    private String _name;
    private String _password;

    public AgentCreateCall(String username, String name, String password, GApiCallListener listener) {
        _username = username;
        _name = name;
        _password = password;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.str("org/self/create_agent");
    }

    @Override
    public GPrimitive post()
    {
        // primitive type 2: keyed object
        GPrimitive json = CoreFactory.createPrimitive(2);
        json.put(StringLookup.str("type"), StringLookup.str("tracking"));
        json.put(StringLookup.str("username"), _username);
        json.put(StringLookup.str("name"), _name);
        // A null password leaves the key out of the body entirely.
        if (_password != null) {
            json.put(StringLookup.str("password"), _password);
        }

        // primitive type 1: array
        GPrimitive roles = CoreFactory.createPrimitive(1);
        roles.put(StringLookup.str("agent"));
        json.put(StringLookup.str("roles"), roles);
        return json;
    }

    @Override
    public void process(GPrimitive result) {
        // The listener receives the agent with null as the second argument.
        Agent agent = new Agent(result);
        _listener.complete(agent, null);
    }

    // request method 2: POST
    @Override public int methodType() {return 2;}
}
