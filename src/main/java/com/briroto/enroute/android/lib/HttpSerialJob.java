package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.HttpJob;

/**
 * HTTP job that sends off an API call on its own (i.e. not part of the batch queue).
 */
class HttpSerialJob extends HttpJob
{
    /**
     * Listener for events on the job.
     */
    public interface GSerialJobListener extends GCommon
    {
        /** The server indicated the token used has been invalidated.
         * @param job - The job that yielded the invalid token error.
         * @param token - The token that is invalid. */
        void invalidToken(HttpSerialJob job, String token);
    }

    /**
     * Creates a new serial HTTP job.
     * @param host - The server to send the request to.
     * @param token - The OAuth token used for authorization.
     * @param userAgent - The user agent we wish to use with this request.
     * @param jobListener - Job listener for events.
     * @param apiCall - API call embodying all the details we want to send off.
     */
    public HttpSerialJob(String host, String token, String userAgent, GSerialJobListener jobListener, GApiCall apiCall)
    {
        // Remember things.
        _baseUrl = host;
        _token = token;
        _userAgent = userAgent;
        _jobListener = jobListener;
        _call = apiCall;
    }

    /**
     * Retrieves the underlying API call.
     * @return Returns call for job.
     */
    public GApiCall getCall()
    {
        return _call;
    }

    // From GHttpJob
    @Override
    public void onPreProcess()
    {
        // Construct URL for request.
        StringBuilder builder = new StringBuilder(256);
        // The pieces are joined with no separator added, so each must already carry any slashes it
        // needs.
        builder.append(Config.HTTPS());
        builder.append(_baseUrl);
        builder.append(Config.API_VERSION());
        builder.append(_call.url());
        _httpConnection.setUrl(builder.toString());

        // Setup request.
        _httpConnection.setRequestMethod(_call.methodType());
        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), _call.contentType());
        _httpConnection.setRequestHeader(Helpers.staticString("X-BrirotoAgent"), _userAgent);

        // Setup request content.
        int postDataLen = _call.postDataLength();
        GPrimitive postDataPrimitive = _call.post();
        // A GPrimitive body takes priority over raw post data. If there is neither, no request
        // data is set.
        if (postDataPrimitive != null)
        {
            // Support GPrimitive.
            _httpConnection.setRequestData(CoreTools.primitiveToString(postDataPrimitive));
        }
        else if (postDataLen > 0)
        {
            // Otherwise send the raw post data.
            _httpConnection.setRequestData(_call.postData(), postDataLen);
        }

        // Finally set the headers
        setAuthorization(_token);
    }

    // From GHttpJob
    @Override
    public void onProcessResponse()
    {
        // A missing step (no response, unparseable text or no result) leaves _error null and the
        // call unparsed. processResult still runs in onComplete.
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

        // Parse response.
        GPrimitive primitive = CoreTools.stringToPrimitive(responseStr);
        if (primitive == null)
        {
            return;
        }

        // Check success/failure.
        String resultStr = primitive.getString(H.str("result"));
        if (resultStr == null)
        {
            return;
        }

        // Check and translate failure.
        if (resultStr.equals(H.str("failure")))
        {
            // Remember the error string.
            _error = primitive.getString(H.str("error"));
            return;
        }

        // Pass on to parsers.
        if (primitive.get(H.str("body")) != null)
        {
            // Call specific parser.
            _call.parseResponse(primitive);
        }
    }

    // From GHttpJob
    @Override
    public void onComplete()
    {
        super.onComplete();

        // Process result.
        _call.processResult();

        // The listener is notified only after processResult, and only when one was supplied.
        if ((_error != null) && _error.equals("invalid_token"))
        {
            if (_jobListener != null)
            {
                // Notify that our token is no good.
                _jobListener.invalidToken(Helpers.<HttpSerialJob>wrapThis(this), _token);
            }
        }
    }

    private String _baseUrl;
    private String _token;
    private String _userAgent;
    private String _error;
    private GSerialJobListener _jobListener;
    private GPrimitive _body;
    private GApiCall _call;
}
