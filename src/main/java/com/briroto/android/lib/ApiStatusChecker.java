package com.briroto.android.lib;

import com.briroto.android.api.GApiStatus;
import com.briroto.android.api.GApiStatusListener;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Checks the API status endpoint on its own job queue. Only one check can be in flight at a time.
 */
class ApiStatusChecker implements GApiStatus
{
    /**
     * Constructor.
     */
    public ApiStatusChecker(String url)
    {
        // The URL is normalized once here. If the result is null, every later checkStatus call
        // returns false.
        _baseUrl = UrlParser.cleanupBaseUrl(url);
        _handler = HalFactory.createHandler();
    }

    //
    // GApiStatus
    //

    @Override
    public boolean checkStatus(GApiStatusListener listener)
    {
        // bail if we're not meant to act
        if ((null == _baseUrl)
        || (null != _statusJob))
        {
            // While a check is in flight _statusJob stays non-null, because only finishCheck
            // clears it.
            return false;
        }

        // make sure we have a url to check first
        if (null == _baseUrl)
        {
            return false;
        }

        // start a job queue
        _jobQueue = new BackgroundJobQueue(_handler);
        // A single worker is enough, since each check queues exactly one job.
        _jobQueue.start(1);
        _jobQueue.setActive(true);   

        // run job to check status
        _statusJob = new StatusJob(Helpers.wrapThis(this), listener);
        _jobQueue.addJob(_statusJob);

        // success
        return true;
    }


    //
    // Private Methods
    //

    private void finishCheck(boolean isOnline, GApiStatusListener listener)
    {
        // no longer hold job
        _statusJob = null;

        // stop job queue
        _jobQueue.stop(true);
        _jobQueue = null;

        // update listener
        if (null != listener)
        {
            // The listener is told last, after the job and queue are released, so it may start a
            // new check from inside statusUpdated.
            listener.statusUpdated(isOnline);
        }
    }


    //
    // StatusJob Class
    //

    private static class StatusJob extends HttpJob
    {
        /**
         * Constructor.
         */
        public StatusJob(ApiStatusChecker owner,
                         GApiStatusListener listener)
        {
            _owner = owner;
            _listener = listener;
        }

        //
        // HttpJob
        //

        @Override
        public void onAbort()
        {
            // notify owner
            super.onAbort();
            _owner.finishCheck(false, _listener);
        }

        @Override
        public void onComplete()
        {
            // notify owner
            super.onComplete();
            if (isSucceeded())
            {
                // A completed request reports online only when the parsed status is exactly "ok".
                // Any other value, including the "failure" fallback, reports offline. When the
                // request did not succeed and there are 4 or fewer failures, nothing is reported
                // yet.
                _owner.finishCheck(_status.equals("ok"), _listener);
            }
            else if (_failures > 4)
            {
                // if there is an issue, assume services are down
                abort();
                _owner.finishCheck(false, _listener);
            }
        }

        @Override
        public void onPreProcess()
        {
            // build url to check against
            StringBuilder url = new StringBuilder(256);
            // Built from https, the cleaned base URL, a fixed suffix and the status path, all
            // taken from StaticConfig.
            url.append(StaticConfig.HTTPS()).append(_owner._baseUrl).append(StaticConfig.BASE_URL_SUFFIX()).append(StaticConfig.API_STATUS_URL_PATH());

            // prepare connection for load
            _httpConnection.setUrl(url.toString());
        }

        @Override
        public void onProcessResponse()
        {
            // determine if request succeeded
            if (!isSucceeded())
            {
                return;
            }

            // json string to GPrimitive
            GPrimitive json = JsonSerializer.toPrimitive(_httpConnection.getResponseDataString());
            if (null != json)
            {
                // get status
                _status = json.getString(Helpers.staticString("result"));
                // The status is looked up inside "response" only when the top-level "result" is
                // "ok". A missing or empty nested status falls through to "failure" below.
                if (!Helpers.isEmpty(_status)
                && _status.equals("ok"))
                {
                    // we have a valid response object, look for status in there
                    GPrimitive response = json.get(Helpers.staticString("response"));
                    if (null != response)
                    {
                        _status = response.getString(Helpers.staticString("status"));
                    }
                }
            }

            // validate request response
            if (Helpers.isEmpty(_status))
            {
                // This guarantees _status is non-empty whenever the request succeeded, so the
                // equals call in onComplete has a value to compare.
                _status = Helpers.staticString("failure");
            }
        }

        private String                  _status;
        private ApiStatusChecker        _owner;
        private GApiStatusListener      _listener;
    }


    //
    // Private Members
    //

    private String                  _baseUrl;
    private GHandler                _handler;
    private GJobQueue               _jobQueue;
    private GJob                    _statusJob;
}
