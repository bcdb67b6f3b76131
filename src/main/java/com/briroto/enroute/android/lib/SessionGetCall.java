/*
 * Fetches one session by id. url() builds the session path with the id and asks for its tasks and
 * operations, and process() wraps the returned primitive in a Session and hands it to the
 * listener's complete with a null second argument.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GSession;

class SessionGetCall extends ApiCall {
    public SessionGetCall(long id, ApiCall.GApiCallListener listener) {
        _sessionId = id;
        _listener = listener;
    }

    @Override
    public String url() {
        StringBuilder sb = new StringBuilder(256);
        sb.append(StringLookup.str("session/")).append(Helpers.toString(_sessionId));
        sb.append(StringLookup.str("?tasks=true&operations=true"));

        return sb.toString();
    }

    @Override
    public void process(GPrimitive primitive) {
        GSession loadedSession = new Session(primitive);
        _listener.complete(loadedSession, null);
    }

    private long _sessionId;
}
