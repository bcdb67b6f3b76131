/*
 * Fetches an organization's agents through a path built from the organization id. It turns each
 * element of the response array into an Agent and delivers the whole list to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GOrganization;

class AgentListCall extends ApiCall
{
    private GOrganization _organization;

    public AgentListCall(GOrganization organization, GApiCallListener listener) {
        _organization = organization;
        _listener = listener;
    }

    @Override public String url() {
        return StringLookup.str("org/") + Helpers.toString(_organization.getId()) + StringLookup.str("/agents");
    }

    @SuppressWarnings("unchecked")
    @Override public void process(GPrimitive result) {
        // The vector is presized to the response's size. An empty response gives an empty list,
        // not null.
        GVector<Agent> agents = new GVector<Agent>(result.size());
        for (GPrimitive agent : result.getArray()) {
            agents.addElement(new Agent(agent));
        }
        _listener.complete(agents, null);
    }
}
