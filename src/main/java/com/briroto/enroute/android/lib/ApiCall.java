package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GEnRouteManager;

/**
 * Base for API calls. By default a call can be batched and retried, and has no url and nothing to
 * post. Subclasses override what they need.
 */
class ApiCall
        implements GApiCall
{
    // called once task is fully parsed. Implementer should process and forward the successful
    // completion or error to the correct listener.
    @Override
    public  void            processResult()
    {
        // A call whose result was "ok" but came with no body ends up in error(), with a null
        // message unless an earlier parse set one.
        if (_body != null)
        {
            process(_body);
        }
        else
        {
            error(_error);
        }
    }

    // processes the result and forwards it to the listener
    public  void            process(GPrimitive body)
    {
        if (_listener != null)
        {
            // The parsed body goes out as the data argument; extra is always null here.
            _listener.complete(body, null);
        }
    }

    // handles and forwards an error to the listener
    public  void            error(String error)
    {
        if (_listener != null)
        {
            _listener.failed(error);
        }
    }

    // resets internal data back to default values
    @Override
    public void reset()
    {
        // The listener is kept, so the same call can be parsed again after a reset.
        _result = null;
        _body   = null;
        _error  = null;
        _response = null;
    }

    // retuns the method type for this api call
    @Override
    public  int             methodType()
    {
        return 1;
    }

    // url associated with the api call
    @Override
    public  String          url()
    {
        // Subclasses must override this. The batch body appends it as text, so null would produce
        // "api/v1/null".
        return null;
    }

    // returns the content type. can be overridden for client specific implementations
    @Override
    public  String          contentType()
    {
        return StringLookup.lookup("application/json");
    }

    // returns true of the call supports batching, false otherwise
    @Override
    public  boolean         canBatch()
    {
        return true;
    }

    // returns data the call needs to post (if any)
    @Override
    public  GPrimitive      post()
    {
        return null;
    }

    // returns raw data the call needs to post (if any)
    @Override
    public  byte[]          postData()
    {
        return null;
    }

    // length of the raw post data
    @Override
    public  int             postDataLength()
    {
        return 0;
    }

    // returns true if the call should be retried
    @Override
    public  boolean         shouldRetry()
    {
        return true;
    }

    // processes the arrived json and stores it in the internal data results
    @Override
    public  void            parseResponse(GPrimitive response)
    {
        // Earlier body and error values are not cleared here, so call reset() before parsing a
        // reused call. The result is stored even when empty.
        _response = response;

        if (!Helpers.isEmpty(_result = response.getString(StringLookup.lookup("result"))))
        {
            // Any other result, such as "retry" or "rate_limited", leaves body and error as they
            // were.
            if ((_result.equals("ok")))
            {
                _body = _response.get(StringLookup.lookup("body"));
            }
            else if (_result.equals("failure"))
            {
                _error = _response.getString(StringLookup.lookup("error"));
            }
        }
    }

    // GET properties
    @Override
    public  String          getResult() {return _result;}
    @Override
    public  String          getError()  {return _error;}

    // custom data for ApiCall class extensions
    private String            _result;
    private GPrimitive        _body;
    private String            _error;
    private GPrimitive        _response;
    protected GApiCallListener _listener;

    // listener for the result of a given api call
    public static interface GApiCallListener extends GCommon
    {
        // called upon successful completion of an endpoint
        void complete(Object data, Object extra);

        // called upon failure of an endpoint
        void failed(String error);
    }

    public static class ApiListener extends ApiListenerBase
    {
        public ApiListener(GEnRouteManager enRouteManager)
        {
            super();
            _enRouteManager = enRouteManager;
        }
    }

    // Baseclass
    public static class ApiListenerBase
            implements GApiCallListener
    {
        public ApiListenerBase()
        {
        }

        protected GEnRouteManager _enRouteManager;

        @Override
        // called upon successful completion of an endpoint
        public void complete(Object data, Object extra)
        {
        }

        @Override
        // called upon failure of an endpoint
        public void failed(String error)
        {
        }
    }
}
