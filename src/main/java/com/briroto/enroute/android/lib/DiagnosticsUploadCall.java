/*
 * Sends one diagnostics batch as the request body to the logs/submit path, and reports the sent
 * batch, not the server response, to the listener when the call succeeds.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;

class DiagnosticsUploadCall extends ApiCall {
    private GPrimitive _data;

    public DiagnosticsUploadCall(GPrimitive data, GApiCallListener listener) {
        _data = data;
        _listener = listener;
    }

    @Override
    public String url() {
        return StringLookup.lookup("logs/submit");
    }

    @Override
    public GPrimitive post() {
        return _data;
    }

    @Override
    public void process(GPrimitive data) {
        // The response payload is ignored; the listener receives the posted batch instead.
        _listener.complete(_data, null);
    }

    @Override
    public int methodType() {
        return 2;
    }
}
