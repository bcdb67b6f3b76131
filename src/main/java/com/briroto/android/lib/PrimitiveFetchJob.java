package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Generic job that fetches data from URL and converts it to JSON primitive. 
 */
class PrimitiveFetchJob extends HttpJob
{
    /**
     * Callback interface for PrimitiveFetchJob.
     */
    public interface FetchListener extends GCommon
    {
        public void onFailure(String reason);
        public void onSuccess(GPrimitive primitive);
    }

    public PrimitiveFetchJob(String url, FetchListener callback)
    {
        _url = url;
        _callback = callback;
    }

    /**
     * An aborted fetch reports failure with a null reason.
     */
    @Override
    public void onAbort()
    {
        // Call base class first
        super.onAbort();

        // And notify callback
        _callback.onFailure(null);
    }

    @Override
    public void onComplete()
    {
        // Call base class first
        super.onComplete();

        // And notify callback
        if (null != _response)
            _callback.onSuccess(_response);
        else
            _callback.onFailure(null);
    }

    @Override
    public void onPreProcess()
    {
        // Set the correct URL
        _httpConnection.setUrl(_url);
    }

    @Override
    public void onProcessResponse()
    {
        // No processing is necessary if unsuccessful
        if (!isSucceeded())
        {
            return;
        }
        // Parse response received from server
        String data = _httpConnection.getResponseDataString();
        _response = JsonSerializer.toPrimitive(data);
    }

    /**
     * Only a 200 with a non-empty body counts as success; a 204 or an empty 200 fails.
     */
    @Override
    public boolean checkResponse(int code, int size)
    {
        // Check if everything is ok
        return ((200 == code) && (0 != size));
    }

    /**
     * Returns -1 for every attempt, so the fetch is never retried.
     */
    public int getRetryInterval(int attempt)
    {
        // Do not retry
        return -1;
    }

    private FetchListener _callback;
    private String _url;
    private GPrimitive _response;
}
