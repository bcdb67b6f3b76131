/*
 * Sends a pickup's new phase to the server. url builds pickup/<id>/update_phase, methodType
 * returns 2, and post supplies a map holding the phase and the populate_ticket flag. process wraps
 * the response in a new Pickup and passes it to the listener's complete.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GPickup;

class PickupUpdatePhaseCall extends ApiCall
{
    public GPickup _pickup;
    private String _phase;
    private boolean _populateTicket;

    public PickupUpdatePhaseCall(GPickup pickup, String phase, boolean populateTicket, ApiCall.GApiCallListener listener)
    {
        _pickup = pickup;
        _phase = phase;
        _populateTicket = populateTicket;
        _listener = listener;
    }

    @Override
    public String url()
    {
        return H.str("pickup/") + _pickup.getId() + H.str("/update_phase");
    }

    @Override
    public int methodType() { return 2; }

    @Override
    public GPrimitive post()
    {
        GPrimitive hash = CoreFactory.createPrimitive(2);
        hash.put(H.str("phase"), _phase);
        hash.put(H.str("populate_ticket"), _populateTicket);
        return hash;
    }

    @Override
    public void process(GPrimitive results)
    {
        // With null results the listener is not called from here.
        if (null == results)
        {
            return;
        }

        Pickup pickup = new Pickup(results);
        _listener.complete(pickup, null);
    }
}
