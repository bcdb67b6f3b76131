package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Tracks request failures in a row and push availability, and queues generic HTTP requests. All
 * event-sink calls are forwarded to its own CommonSink.
 */
class NetworkManagerImpl implements GNetworkManagerPrivate
{
    /////////////////////////////////////////////////////
    // Implementation of GEventSink interface
    /////////////////////////////////////////////////////

    @Override
    public void deriveContext(GEventSink parent)
    {
        _sink.deriveContext(parent);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void associateContext(long id, Object context)
    {
        _sink.associateContext(id, context);
    }

    @Override
    public boolean hasContext(long id)
    {
        return _sink.hasContext(id);
    }

    @Override
    public Object getContext(long id)
    {
        return _sink.getContext(id);
    }

    @Override
    public void clearContext(long id)
    {
        _sink.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Events are sent with this manager wrapped as the source.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    /////////////////////////////////////////////////////
    // Implementation of GNetworkManagerPrivate interface
    /////////////////////////////////////////////////////

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
    }

    @Override
    public void stop()
    {
        // After stop, requestCompleted does nothing and issueHttpRequest returns false, because
        // both check briroto.
        _sink.removeAllListeners();
        briroto = null;
    }

    /**
     * Counts failures in a row. The disconnect event fires only when the count reaches exactly 4,
     * so the 5th and later failures in the same streak do not repeat it. Any success resets the
     * count to 0. The recovery event fires only if the count had passed 3; for example, 2 failures
     * followed by a success fires nothing.
     */
    @Override
    public void requestCompleted(boolean success)
    {
        // Nothing to do once stopped
        if (briroto == null)
            return;

        // See what the new state is
        if (!success) {
            // We've hit another error
            _errors++;

            // If we've hit our threshold, switch our state
            // and let them know we've been disconnected
            if (4 == _errors) {
                eventsOccurred(briroto, 5, 1, null);

                // Log this event for makeshift diagnostics
                briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("failing"));
            }
        }
        else {
            // We're now in a success state, make a note that
            // we've received our first good response
            _gotFirst = true;

            // See if we were in an unsuccessful state
            boolean recovered = (3 < _errors);

            // Reset errors
            _errors = 0;

            // If we were past our threshold, switch our state
            // and let them know we've been recovered
            if (recovered) {
                eventsOccurred(briroto, 5, 2, null);

                // Log this event for makeshift diagnostics
                briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("recovered"));
            }
        }
    }

    @Override
    public boolean isNetworkError()
    {
        // See if we have gotten enough errors in a row
        return (3 < _errors);
    }

    @Override
    public boolean isInitialDataReceived()
    {
        // Whether at least one request has completed successfully.
        return _gotFirst;
    }

    /**
     * Queues a job only when started and when data has type 2 and a "url" key; otherwise nothing
     * is sent. The job keeps this same data primitive as its request.
     */
    @Override
    public boolean issueHttpRequest(GPrimitive data)
    {
        // Issue request and return result
        if ((briroto != null) && (data != null) && (2 == data.type()) && data.hasKey(Helpers.staticString("url"))) {
            briroto.getJobQueue().addJob(new HttpRequestJob(briroto, data));
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public int getPushAvailability()
    {
        return _pushAvailability;
    }

    /**
     * Fires the event only on an actual change, so reporting the same status again is silent. The
     * value starts at 1.
     */
    @Override
    public void updatePushAvailability(int status)
    {
        if (_pushAvailability != status) {
            _pushAvailability = status;
            eventsOccurred(briroto, 5, 1024, null);
        }
    }

    /////////////////////////////////////////////////////
    // HTTP request job definition
    /////////////////////////////////////////////////////

    private static class HttpRequestJob extends HttpJob
    {
        /**
         * Runs one request described by a primitive with the keys url, method, headers, body,
         * criterion and retries.
         */
        private GBrirotoPrivate  briroto;
        private GPrimitive request;
        private GPrimitive response; 

        public HttpRequestJob(GBrirotoPrivate briroto, GPrimitive request)
        {
            this.briroto = briroto;
            this.request = request;
        }

        @Override
        public void onPreProcess()
        {
            // Setup the HTTP object
            _httpConnection.setUrl(request.getString(Helpers.staticString("url")));
            GPrimitive v;
            // The method is read as a long and cast to int.
            if ((v = request.get(Helpers.staticString("method"))) != null) {
                _httpConnection.setRequestMethod((int)v.getLong());
            }
            if ((v = request.get(Helpers.staticString("headers"))) != null) {
                // Headers are applied only when headers has type 2. Each value is read as a string
                // under its key.
                if (2 == v.type()) {
                    for (Enumeration<String> e = v.getKeys(); e.hasMoreElements(); ) {
                        String key = e.nextElement();
                        String temp = v.getString(key);
                        _httpConnection.setRequestHeader(key, temp);
                    }
                }
            }
            if ((v = request.get(Helpers.staticString("body"))) != null) {
                String body = null;
                int type = v.type();
                // Body types 1 and 2 are serialized to JSON and type 32 is sent as its string. Any
                // other type sends no body, and an empty result is not set either.
                switch (type) {
                    case 1:
                    case 2:
                        body = JsonSerializer.toString(v);
                        break;
                    case 32:
                        body = v.getString();
                        break;
                }
                if (!Helpers.isEmpty(body)) {
                    _httpConnection.setRequestData(body);
                }
            }

            // Dump the request when debug logging is enabled
            if (Debug.getLevel() <= 2) {
                Debug.dumpPackets(JsonSerializer.toString(request));
            }
        }

        @Override
        public void onProcessResponse() 
        {
            // Initialize the results
            _success = true;
            // The request and code are recorded before any check, so failure responses still carry
            // both for listeners.
            response = new Primitive(2);
            response.put(Helpers.staticString("request"), request);
            response.put(Helpers.staticString("code"), _responseCode);

            // Check if we metting the success criteria
            int criterion = (int)request.getLong(Helpers.staticString("criterion"));
            // Bit 1 is tested first, so with bits 1 and 2 both set only a positive code is needed.
            // Bit 2 accepts 200 through 299. With neither bit set, any code, including 0, counts
            // as success.
            if ((criterion & 1) != 0) {
                // If we only care that we got a response, should must see if
                // we received a  > 0 response
                _success = (_responseCode > 0);
            }
            else if ((criterion & 2) != 0) {
                // We must have a valid _success _responseCode
                _success = ((_responseCode >= 200) && (_responseCode < 300));
            }

            // Add an error, return failure and exit if we don't have a successful request
            // based on the requested criteria
            if (!_success) {
                response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_code"));
                return;
            }

            // Potentially have them validate the data
            if ((criterion & 0x20) != 0) {
                // The body must parse as JSON
                _success = false;
                // A missing body, or one that fails to parse, leaves _success false and the
                // response without a body.
                String data = _httpConnection.getResponseDataString();
                if (data != null) {
                    GPrimitive json = JsonSerializer.toPrimitive(data);
                    if (json != null) {
                        _success = true;
                        response.put(Helpers.staticString("body"), json);
                    }
                }
            }
            else if ((criterion & 0x10) != 0) {
                // The body is passed on as a string
                _success = false;
                String data = _httpConnection.getResponseDataString();
                if (data != null) {
                    _success = true;
                    response.put(Helpers.staticString("body"), data);
                }
            }

            // Add an error and return if we don't have good data
            // based on the requested criteria
            if (!_success) {
                response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_body"));
                return;
            }

            // If we've made it this far, everything must be great
            // Put interim log for debugging purposes if below particular debugging level
            if (Debug.getLevel() <= 2) {
                Debug.dumpPackets(JsonSerializer.toString(response));
            }
        }

        /** Accepts every response; success is decided in onProcessResponse.
         *  @param responseCode The HTTP response code received from the server.
         *  @param responseLength The actual data length of the response from the server.
         *  @return Always true.
         */
        @Override
        public boolean checkResponse(int responseCode, int responseLength)
        {
            return true;
        }

        /**
         * Returns without an event once briroto has stopped, so requests finishing after stop
         * report nothing.
         */
        @Override
        public void onComplete()
        {
            // Perform default completion processing
            super.onComplete();

            // If Briroto is no longer running, there is nothing to report
            if (!briroto.isStarted())
                return;

            // We did not end up in a successful state.
            // If there are any more retries, just return and wait for 
            // the next invocation
            if (!_success) {
                // Keep waiting if retries are unlimited or not used up yet
                int retries = (int)request.getLong(Helpers.staticString("retries"));
                // A retries value of -1 keeps waiting indefinitely. Otherwise the failure is
                // reported once _failures exceeds retries; with retries 2, it waits while
                // _failures is 0 to 2 and reports at 3.
                if ((-1 == retries) || (retries >= _failures)) {
                    return;
                }
                abort();
            }

            // Dispatch an event
            response.put(Helpers.staticString("success"), _success);
            // Success and failure reach listeners as the same event, and the "success" entry tells
            // them apart.
            briroto.getNetworkManager().eventsOccurred(briroto, 5, 256, response);
        }
    }

    /////////////////////////////////////////////////////
    // Member variables
    /////////////////////////////////////////////////////

    /** Simple sink to marshal events to listeners.  */
    private CommonSink _sink;

    /** Reference to the main briroto instance */
    private GBrirotoPrivate briroto;

    /** Flag to indicate whether we've gotten at least one response back */
    private boolean _gotFirst = false;

    /** Counter to keep track of how many errors have occurred in a row */
    private int _errors = 0;

    /** Push notification availability from the underlying system */
    private int _pushAvailability = 1;

    /////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////

    public NetworkManagerImpl()
    {
        // Create a sink to distribute events
        _sink = new CommonSink(Helpers.staticString("NetworkManager"));
    }
}
