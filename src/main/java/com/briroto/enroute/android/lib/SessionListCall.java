package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GSession;

class SessionListCall extends ApiCall {
    /**
	 * Constructor for the 'session list' API call object.
     * There are two types of 'session list' API calls, 'active' and 'final'. 'Active' corresponds to a lookback time of zero or less, and 'final' corresponds to a positive lookback time, from which completed Sessions are returned.
	 * @param agent       The Agent whose Sessions are being loaded.
     * @param finalLookbackTime  The lookback time for a 'final' 'session list' API call, or zero if requesting 'active' Sessions.
     * @param listener    An ApiCall.GApiCallListener object which will respond to success or failure for this 'session list' API call.
	 */
    public SessionListCall(GAgent agent, long finalLookbackTime, ApiCall.GApiCallListener listener) {
        _agent = agent;
        _finalLookbackTime = finalLookbackTime;
        _listener = listener;
    }

    /**
     * For agent 7 and a lookback of 0 or less:
     * "agent/7/sessions?type=source&tasks=true&operations=true&state=not_completed". A lookback of
     * 1500 ends with "&state=completed&from_ts=1500" instead.
     */
    @Override
    public String url() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("agent/").append(Helpers.toString(_agent.getId()));
        sb.append("/sessions?type=source&tasks=true&operations=true");
        if (_finalLookbackTime > 0) {
            sb.append("&state=completed&from_ts=");
            sb.append(Helpers.toString(_finalLookbackTime));
        } else {
            sb.append("&state=not_completed");
        }

        return sb.toString();
    }

    @Override
    public void process(GPrimitive primitive) {
        // One Session per array element. An empty array yields an empty vector, which is still
        // passed to the listener.
        GVector<GSession> sessions = new GVector<GSession>(primitive.size());
        for (GPrimitive data : primitive.getArray()) {
            sessions.addElement(new Session(data));
        }
        _listener.complete(sessions, null);
    }

    private GAgent _agent;
    private long _finalLookbackTime;
}
