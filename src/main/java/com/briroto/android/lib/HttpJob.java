package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/**
 * Base of every job that makes one HTTP request. Each run opens a fresh connection, lets the
 * subclass fill it in onPreProcess, sends it, checks the status with checkResponse and hands the
 * answer to onProcessResponse, all on a worker thread. onComplete then runs on the queue's handler.
 * A run that did not end in success is counted in _failures and, unless the job was aborted or
 * getRetryInterval answers a negative value, queued again after that interval.
 */
public class HttpJob implements GJob
{
    public HttpJob()
    {
    }

    //---------------------------------------------------------------------------------------------
    // Hooks for subclasses
    //---------------------------------------------------------------------------------------------

    /**
     * Sets up _httpConnection: URL, method, headers and body. Setting _abortHttp skips the request.
     */
    public void onPreProcess()
    {
    }

    /**
     * Reads the answer from _httpConnection. isSucceeded() tells whether the status passed
     * checkResponse; _success may be changed here to decide the outcome of the run.
     */
    public void onProcessResponse()
    {
    }

    /**
     * Decides whether the status and length of the answer count as success: any 2xx by default.
     */
    public boolean checkResponse(int responseCode, int responseLength)
    {
        return (responseCode >= 200) && (responseCode < 300);
    }

    /**
     * Milliseconds to wait before the next attempt after the given number of failures, or a
     * negative value for no further attempt. Doubles from one second up to five minutes.
     */
    public int getRetryInterval(int failures)
    {
        int interval = 1000;
        for (int ii = 1; (ii < failures) && (interval < MAX_RETRY_INTERVAL); ++ii)
        {
            interval *= 2;
        }
        return Math.min(interval, MAX_RETRY_INTERVAL);
    }

    /**
     * True when the last answer passed checkResponse.
     */
    public boolean isSucceeded()
    {
        return m_succeeded;
    }

    public void setAuthorization(String accessToken)
    {
        setAuthorization(_httpConnection, accessToken);
    }

    /**
     * Adds the bearer token header; nothing is added for an empty token.
     */
    public static void setAuthorization(GHttpConnection httpConnection, String authorization)
    {
        if ((null == httpConnection) || Helpers.isEmpty(authorization))
        {
            return;
        }
        httpConnection.setRequestHeader(Helpers.staticString("Authorization"), Helpers.staticString("Bearer ") + authorization);
    }

    /**
     * Maps an endpoint method type (0 GET, 1 fetch, 2 POST, 3 PUT, 4 DELETE) to the connection's
     * method: POST, PUT and DELETE stay, the two read types become GET (1), or POST (2) when there
     * is a body to send.
     */
    public static int pickMethod(int methodType, boolean hasPost)
    {
        if ((2 == methodType) || (3 == methodType) || (4 == methodType))
        {
            return methodType;
        }
        return hasPost ? 2 : 1;
    }

    /**
     * Method name for a connection method as used by GHttpConnection.setRequestMethod.
     */
    public static String httpMethodEnumToString(int httpMethod)
    {
        switch (httpMethod)
        {
            case 2:
                return Helpers.staticString("POST");
            case 3:
                return Helpers.staticString("PUT");
            case 4:
                return Helpers.staticString("DELETE");
            default:
                return Helpers.staticString("GET");
        }
    }

    //---------------------------------------------------------------------------------------------
    // GJob
    //---------------------------------------------------------------------------------------------

    @Override
    public void abort()
    {
        _aborted = true;
    }

    @Override
    public boolean isAborted()
    {
        return _aborted;
    }

    @Override
    public void onSchedule(GJobQueue jobQueue, GHandler handler)
    {
        _jobQueue = jobQueue;
        _aborted = false;
    }

    /**
     * onComplete and onAbort run on the queue's handler.
     */
    @Override
    public boolean useHandler()
    {
        return true;
    }

    @Override
    public void onProcess()
    {
        m_succeeded = false;
        _success = false;
        _abortHttp = false;
        _responseCode = 0;
        _httpConnection = HalFactory.createHttpConnection();
        try
        {
            onPreProcess();
            if (_abortHttp || _aborted)
            {
                return;
            }

            _httpConnection.setConnectTimeout(CONNECT_TIMEOUT);
            _httpConnection.setReadTimeout(READ_TIMEOUT);
            _httpConnection.establish();
            _responseCode = _httpConnection.getResponseCode();

            // The body of a failed call is only read when the subclass asks for it.
            int length = 0;
            if (((_responseCode >= 200) && (_responseCode < 300)) || _readResponseForFailedCall)
            {
                length = _httpConnection.getResponseDataLength();
            }
            m_succeeded = checkResponse(_responseCode, length);
            _success = m_succeeded;

            onProcessResponse();
        }
        catch (Throwable ex)
        {
            Debug.ex(ex, false);
            _success = false;
        }
        finally
        {
            _httpConnection.close();
        }

        if (!_success && !_abortHttp && !_aborted)
        {
            ++_failures;
            Debug.log(3, Helpers.staticString("[HttpJob] ") + Helpers.safeStr(_httpConnection.getUrl()) + Helpers.staticString(" failed with status ") + Helpers.toString(_responseCode) + Helpers.staticString(", failures: ") + Helpers.toString(_failures));
        }
    }

    @Override
    public void onComplete()
    {
    }

    @Override
    public void onAbort()
    {
    }

    @Override
    public void onRetry()
    {
    }

    /**
     * Forgets earlier failures, so the next retry starts from the shortest interval.
     */
    @Override
    public void reset()
    {
        _failures = 0;
    }

    /**
     * Called once the run is over (after onComplete or onAbort). A failed run that was neither
     * aborted nor skipped goes back to the queue here, after onComplete had its say.
     */
    @Override
    public void onDetach()
    {
        GJobQueue queue = _jobQueue;
        _jobQueue = null;

        if (_success || _aborted || _abortHttp || (null == queue))
        {
            return;
        }

        int interval = getRetryInterval(_failures);
        if (interval >= 0)
        {
            queue.retryDelayed(this, interval);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;
    private static final int MAX_RETRY_INTERVAL = 300000;

    protected GHttpConnection _httpConnection;
    protected GJobQueue _jobQueue;
    /** Set by onPreProcess to skip the request; onComplete still runs and no retry follows. */
    protected boolean _abortHttp = false;
    /** Read the body of an answer whose status is not 2xx as well. */
    protected boolean _readResponseForFailedCall = false;
    /** Outcome of the run; starts as isSucceeded() and onProcessResponse may change it. */
    protected boolean _success = false;
    protected int _responseCode = 0;
    /** Runs that did not end in success so far. */
    protected int _failures = 0;
    protected boolean _aborted = false;

    private boolean m_succeeded = false;
}
