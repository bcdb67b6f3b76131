/*
 * Tells the server that a session reached its base location, as an ApiCall built around one
 * session. The reply body is dropped, so the listener only learns that the call succeeded.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GSession;

class BaseLocationArrivedCall extends ApiCall
{
    public BaseLocationArrivedCall(GSession session, ApiCall.GApiCallListener listener)
    {
        super();
        _listener = listener;
        _session = session;
    }

    @Override
    public String url()
    {
       // The path is the session id placed between the session/ and
       // /base_location/arrived?tasks=true lookups; BatchQueue then prefixes it with api/v1/.
       return StringLookup.lookup("session/") + Helpers.toString(_session.getId()) + StringLookup.lookup("/base_location/arrived?tasks=true");
    }

    @Override
    public int methodType()
    {
        // This replaces the base value of 1; BatchQueue turns the code into the batch entry's
        // method text through CoreTools.httpMethodEnumToString.
        return 2;
    }

    @Override
    public void process(GPrimitive response)
    {
        // processResult reaches this only when the reply was "ok" with a body; complete still gets
        // null for both arguments.
        if (_listener != null)
        {
            // call into the listener
            _listener.complete(null, null);
        }
    }

    private GSession _session;
}
