/*
 * Marks a pickup complete on the server. It posts the pickup id, a completion time read from
 * Concurrent.getTime and a completed_by value of 0. It then passes the pickup parsed from the
 * response to the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.enroute.android.api.GPickup;

class PickupCompleteCall extends ApiCall
{
    public GPickup _pickup;

    public PickupCompleteCall(GPickup pickup, GApiCallListener listener)
    {
        _pickup = pickup;
        _listener = listener;
    }

    @Override
    public String url()
    {
        return H.str("pickup/") + _pickup.getId() + H.str("/complete");
    }

    @Override
    public GPrimitive post()
    {
        GPrimitive join = CoreFactory.createPrimitive(2);
        join.put(H.str("_id"), _pickup.getId());
        // The time is read when the body is built, not when the call object is created.
        join.put(H.str("completed_time"), Concurrent.getTime());
        join.put(H.str("completed_by"), 0L);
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
}
