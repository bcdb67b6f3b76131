/*
 * Fetches one pickup by id, optionally asking for its items, and passes the parsed pickup to the
 * listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Briroto EnRoute Pickup Get Call.
 * This should only be used internally by the EnRoute library.
 */
class PickupGetCall extends ApiCall
{
    public PickupGetCall(String id, boolean withItems, GApiCallListener listener)
    {
        _pickupId = id;
        _withItems = withItems;
        _listener = listener;
    }

    @Override
    public String url()
    {
        StringBuilder urlBuilder = new StringBuilder(256);
        urlBuilder.append("pickup/");
        urlBuilder.append(_pickupId);
        // Example: id "p1" with items requested gives "pickup/p1?with_items=true". Without items
        // it gives "pickup/p1".
        if (_withItems) {
            urlBuilder.append("?with_items=true");
        }
        return urlBuilder.toString();
    }

    @Override
    public void process(GPrimitive resp)
    {
        // A null response ends the call without notifying the listener.
        if (resp != null) {
            Pickup pickup = new Pickup(resp);
            _listener.complete(pickup, null);
        }
    }

    private String _pickupId;
    private boolean _withItems;
}
