/*
 * Sends the caller's feedback primitive unchanged as the POST body to the agent feedback endpoint.
 * It ignores the response and reports completion to the listener with two nulls.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

class AgentFeedbackSubmissionCall extends ApiCall
{
    private GPrimitive _feedback;

    public AgentFeedbackSubmissionCall(GPrimitive feedback, GApiCallListener listener) {
        _listener = listener;
        _feedback = feedback;
    }

    @Override public String url() {
        return StringLookup.str("feedback/agents/submit");
    }

    @Override public GPrimitive post() {
        return _feedback;
    }

    @Override public void process(GPrimitive result) {
        _listener.complete(null, null);
    }

    // request method 2: POST
    @Override public int methodType() {return 2;}
}
