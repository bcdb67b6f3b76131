package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.HttpJob;

/**
 * HTTP job that sends a batch request.
 * A batch request sends off a request for multiple 'endpoints' in the form of GApiCall to a single endpoint. 
 */
class HttpBatchJob extends HttpJob
{
    /**
     * Creates a new batch HTTP job.
     * @param host - Base host name to send the requests to.
     * @param authorization - OAuth authorization token from Briroto.
     * @param userAgent - Device's user agent to send in request headers.
     * @param batchQueue - Queue of endpoint calls to be sent to the batch endpoint (same server as 'host').
     */
    public HttpBatchJob(String host, String authorization, String userAgent, BatchQueue batchQueue)
    {
        // Remember things.
        _baseUrl = host;
        _accessToken = authorization;
        _batchQueue = batchQueue;
        _userAgent = userAgent;
    }

    // From GHttpJob
    @Override
    public void onPreProcess()
    {
        // If there are no endpoints or no token, then there' nothing to do.
        int endpointCount = _batchQueue.getEndpoints().size();
        // With no endpoints or an empty token the job aborts, and onAbort then fails the whole
        // batch.
        if ( endpointCount==0 || Helpers.isEmpty(_accessToken) )
        {
            abort();
            return;
        }

        // Construct URL for the request.
        StringBuilder builder = new StringBuilder(256);
        // The pieces are joined with no separator added, so each must already carry any slashes it
        // needs.
        builder.append(Config.HTTPS());
        builder.append(_baseUrl);
        builder.append(Config.API_VERSION());
        builder.append("batch");
        _httpConnection.setUrl(builder.toString());

        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
        _httpConnection.setRequestHeader(Helpers.staticString("X-BrirotoAgent"), _userAgent);

        // Build the JSON payload.
        String payload = _batchQueue.getBodyBatch();
        _httpConnection.setRequestMethod(2);
        _httpConnection.setRequestData(payload);

        // Set the headers.
        setAuthorization(_accessToken);
    }

    // From GHttpJob
    @Override
    public void onProcessResponse()
    {
        if ( !isSucceeded() )
        {
            return;
        }

        // Try to parse response.
        String responseStr = _httpConnection.getResponseDataString();
        if (responseStr == null)
        {
            return;
        }
        Helpers.dumpPackets(responseStr);

        // Parse batch results.
        _success = _batchQueue.parseBatch(responseStr);
        // A parse failure is only logged here. onComplete still branches on isSucceeded, not on
        // _success.
        if (!_success)
        {
            // Make sure the errors surface up to logs
            Helpers.log(5, "[http:batch]: failed with parsing error");
            return;
        }
    }

    // From GHttpJob
    @Override
    public void onComplete()
    {
        // super.onComplete() runs first, and isSucceeded is read after it.
        super.onComplete();

        // Just toss the errored batch items back on the queue for later retry.
        if ( !isSucceeded() )
        {
            // On failure the queue is not told the batch completed. Only calls that may be retried
            // stay queued.
            handleRetry();
            return;
        }

        // Inform the batch queue that the batch is complete (even though some of the endpoints may need to be retried).
        _batchQueue.handleBatchCompletion();
    }

    // From GHttpJob
    @Override
    public void onRetry()
    {
        super.onRetry();
        handleRetry();
    }

    // Handle job retry.
    private void handleRetry()
    {
        // Filter out any requests that should not be retried.
        GVector<GApiCall> calls = _batchQueue.getEndpoints();
        int len = calls.size();
        // Removing an element shifts later calls down one slot, so ii and len are both decremented
        // to check the same index again. Example: removing index 1 of 4 leaves len at 3, and the
        // next pass checks index 1 again.
        for (int ii=0; ii<len; ii++)
        {
            GApiCall apiCall = calls.elementAt(ii);
            if ( !apiCall.shouldRetry() )
            {
                apiCall.reset();
                calls.removeElementAt(ii);
                --ii;
                --len;
            }
        }

        // If everything got removed, then abort.
        if (calls.size() == 0)
        {
            // An empty batch aborts, and onAbort then fails the batch.
            abort();
        }
    }

    // From GHttpJob
    @Override
    public void onAbort()
    {
        super.onAbort();

        // Clear out all the calls and let them know we failed.
        _batchQueue.failBatch(true);
    }

    protected BatchQueue _batchQueue;
    private String _baseUrl;
    private String _accessToken;
    private String _userAgent;
}
