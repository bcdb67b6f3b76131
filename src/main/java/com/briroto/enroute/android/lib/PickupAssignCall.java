/*
 * Asks the server to assign a pickup to an agent. The post body carries only the agent id, and the
 * URL is built from the pickup's id. The pickup parsed from the response is passed to the listener
 * with a null second argument.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GPickup;

class PickupAssignCall extends ApiCall
{
    public GPickup _pickup;

    public PickupAssignCall(GPickup pickup, long agentId, GApiCallListener listener)
    {
        _pickup = pickup;
        _listener = listener;
        _agentId = agentId;
    }

    @Override
    public String url()
    {
        // The pickup id sits between the two fixed path pieces.
        return H.str("pickup/") + _pickup.getId() + H.str("/assign");
    }

    @Override
    public GPrimitive post()
    {
        GPrimitive join = CoreFactory.createPrimitive(2);
        join.put(H.str("agent_id"), _agentId);
        return join;
    }

    @Override
    public void process(GPrimitive resp)
    {
        // A null response ends the call without notifying the listener.
        if (resp != null) {
            // Re-create the pickup and hand it to the listener
            Pickup pickup = new Pickup(resp);
            _listener.complete(pickup, null);
        }
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private long _agentId;
}
