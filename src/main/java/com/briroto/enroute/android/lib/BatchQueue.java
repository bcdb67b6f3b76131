package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/*
This is just a class to hold information relating to a batched Http Request
 */
class BatchQueue
        implements GCommon
{
    /**
     * Holds the calls sent together in one request. Results are matched back to these endpoints by
     * position, not by url.
     */
    public BatchQueue(GBatchListener batchListener, GVector<GApiCall> endpoints)
    {
        _batchListener = batchListener;
        _endpoints = endpoints;
    }

    public GVector<GApiCall>             getEndpoints()
    {
        return _endpoints;
    }

    public void             setEndpoints(GVector<GApiCall> endpoints)
    {
        _endpoints = endpoints;
    }

    // returns the body to send to our batch api
    public String      getBodyBatch()
    {
        // each entry should be in the format: {"body": {...}, "url": "", "method": ""}
        GPrimitive body = CoreFactory.createPrimitive(1);
        // build the body of the request

        int length = _endpoints.size();
        // Entries are added in endpoint order. handleBatchCompletion reads result i for endpoint
        // i, so this order must not change.
        for (int i = 0; i < length; i++)
        {
            // format the actual endpoint to match the batched call
            GApiCall endpoint = _endpoints.elementAt(i);
            GPrimitive endpointPrimitive = CoreFactory.createPrimitive(2);

            // setup the correct http method
            int method = endpoint.methodType();
            endpointPrimitive.put(CoreFactory.createString("method"), CoreTools.httpMethodEnumToString(method));
            // setup the correct url
            StringBuilder sb = new StringBuilder(256)
                    .append("api/v1/")
                    .append(endpoint.url());
            // For the url "task/42/destination/arrived" this gives
            // "api/v1/task/42/destination/arrived".
            String endpointUrlStr = sb.toString();
            endpointPrimitive.put(CoreFactory.createString("url"), endpointUrlStr);
            // check to see if this endpoint has any data to post
            GPrimitive endpointPost = endpoint.post();
            // Calls with nothing to post get no "body" key at all.
            if (endpointPost != null)
            {
                endpointPrimitive.put(CoreFactory.createString("body"), endpointPost);
            }
            // add the endpoint to the batch
            body.put(endpointPrimitive);
        }
        // convert the whole body to a string
        return CoreTools.primitiveToString(body);
    }

    // parses the response to our batch call
    public boolean   parseBatch(String batchData)
    {
        // make sure we have data coming back
        if (batchData == null)
        {
            // Returns false only when the reply is missing, unparsable or has no result. A
            // "failure" result still returns true.
            return false;
        }

        // convert the batch string to a primitive
        GPrimitive primitive = CoreTools.stringToPrimitive(batchData);
        if (primitive == null)
        {
            return false;
        }
        // check the result, we can stop now if there was an issue
        _result = primitive.getString(StringLookup.lookup("result"));
        if (_result == null)
        {
            // invalid data back
            return false;
        }

        if (_result.equals(StringLookup.lookup("failure")))
        {
            // we can stop now as there was a major issue with the batch api call
            _error = primitive.getString(StringLookup.lookup("error"));
            // The error text is kept for handleBatchCompletion, which reports the whole batch as
            // failed.
            return true;
        }

        if (_result.equals(StringLookup.lookup("ok")))
        {
            // parse all the results back
            GPrimitive batchRequestBody = primitive.get(StringLookup.lookup("body"));
            // An "ok" reply without a body leaves the batch results unset.
            if (batchRequestBody != null)
            {
                _batchResults = batchRequestBody.getArray();
            }
        }

        return true;
    }

    // called once batchData is fully parsed. Implementer should process and forward the successful
    // completion or error to the correct listener in the endpoints.
    public void     handleBatchCompletion()
    {
        // Any result other than "ok" ends here. If no error text came back, the listener is not
        // notified at all. An "invalid_token" error also reports a session failure.
        if (Helpers.isEmpty(_result) || !_result.equals("ok"))
        {
            // the major request failed, there's nothing more we can do here.
            Helpers.log(4, "BatchQueue: batch failed with error: " + Helpers.safeStr(_error));
            // endpoints and _batchResults won't be set, so let the listener know the batch failed and cleanup
            if (!Helpers.isEmpty(_error))
            {
                _batchListener.batchFailed(Helpers.wrapThis(this));
                // we may need to refresh our access token
                if (_error.equals("invalid_token"))
                {
                    _batchListener.sessionFailed(_accessToken);
                }
            }
            return;
        }

        // an "ok" reply without a body has no results to match, so the whole batch fails
        if (_batchResults == null)
        {
            _batchListener.batchFailed(Helpers.wrapThis(this));
            return;
        }

        // process every endpoint
        GVector<GApiCall> retry_necessary = new GVector<>();

        // After this loop the endpoint list is replaced by the calls to retry, possibly none,
        // before batchCompleted runs. The listener therefore sees only those calls.
        int count = _endpoints.size();
        for (int i = 0; i < count; i++)
        {
            // process each endpoint by checking the response obect & status code
            GApiCall endpoint = _endpoints.elementAt(i);
            String apiPathStr = endpoint.url();

            // get the specific task reponse
            GPrimitive task_response = _batchResults.at(i);
            long status_code  = task_response.getLong (StringLookup.lookup("code"));

            endpoint.parseResponse(task_response.get(StringLookup.lookup("body")));

            String endpoint_result = endpoint.getResult();
            // skip endpoints whose response couldn't be parsed
            if (endpoint_result == null)
            {
                continue;
            }

            // Results other than the four named here fall through to processResult and are logged
            // as failures.
            boolean success = false;
            if (endpoint_result.equals("ok"))
            {
                // call the endpoints completion routines
                success = true;
            }
            else if (endpoint_result.equals("retry"))
            {
                retry_necessary.addElement(endpoint);
                Helpers.log(3, apiPathStr + " needs to be retried");
                continue; // we can't process a retry. Keep this endpoint around for it to be retried
            }
            else if (endpoint_result.equals("failure"))
            {
                // if our status code is above 501, we want to throw the endpoint into a retry queue to be attempted again
                if (status_code > 501)
                {
                    // Only codes 502 and above are retried. A failure with code 501 or lower is
                    // processed and reaches the listener as an error.
                    retry_necessary.addElement(endpoint);
                    Helpers.log(3, apiPathStr + " failed with status code " + Helpers.toString(status_code) + " and needs to be retried.");
                    continue;
                }
            }
            else if (endpoint_result.equals("rate_limited"))
            {
                Helpers.log(3, apiPathStr + " was rate limited");
                continue; // rate limited calls are neither processed nor retried
            }

            // process the result
            endpoint.processResult();

            // logging
            if (success)
            {
                Helpers.log(3, apiPathStr + " succeeded");
            }
            else
            {
                Helpers.log(4, apiPathStr + " failed with error: " + Helpers.safeStr(endpoint.getError()));
            }
        }
        // replace the endpoints with the needed retry endpoints
        _endpoints = retry_necessary;
        // notify that the batch completed successfully
        _batchListener.batchCompleted(Helpers.wrapThis(this));
    }

    // fails the whole queued batch
    public void     failBatch(boolean clearRefreshTokens)
    {
        // fail everything, which notifies all listeners of the queued calls
        _batchListener.batchFailed(Helpers.wrapThis(this));
    }

    private String            _result;

    private GBatchListener _batchListener;

    private GVector<GApiCall> _endpoints;
    private GArray<GPrimitive> _batchResults;

    private String _accessToken;
    private String _error;
}
