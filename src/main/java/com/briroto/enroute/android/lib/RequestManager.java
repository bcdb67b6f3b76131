package com.briroto.enroute.android.lib;

import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GJobQueue;
import com.briroto.android.lib.HttpJob;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrganization;

import java.util.Enumeration;

/**
 * Sends API calls to the server. Batchable calls collect in _apiQueue and go out in batches of at
 * most 16; the rest go out one at a time as serial jobs. While paused, every new call waits in
 * _pausedQueue. Posting needs a stored token for the base URL; without one, posts are silently
 * skipped.
 */
class RequestManager implements GRequestManager
{
    private GEnRouteManagerPrivate _manager;

    private GContextHolder _contextHolder;
    private int _authMode;
    private String _baseUrl;
    private String _userAgent;
    private GJobQueue _jobQueue;
    private TokenStorage _tokenStorage;
    private HttpSerialJob _serialJob;
    private HttpJob _batchJob;
    private LoginJob _loginJob;
    private GVector<GApiCall> _apiQueue;
    private GVector<GApiCall> _pausedQueue;
    private Runnable _postScheduler;
    private JobQueueWatchdog _jobQueueWatchdog;
    private boolean _partialPost;
    private boolean _paused;
    private boolean _started;
    private boolean _synced;

    /**
     * Constructor accepts the owning manager and context holder.
     *
     * @param manager            The enroute manager
     * @param contextHolder      The context container
     */
    public RequestManager(GEnRouteManager manager, GContextHolder contextHolder)
    {
        _manager = (GEnRouteManagerPrivate)manager;
        _contextHolder = contextHolder;
        _apiQueue = new GVector<GApiCall>();
        _pausedQueue = new GVector<GApiCall>();
        _baseUrl = Config.BASE_URL();
        // Default mode until start() supplies one.
        _authMode = 1;
    }

    @Override
    public int getAuthenticationMode()
    {
        return _authMode;
    }

    @Override
    public void setAuthenticationMode(int mode)
    {
        _authMode = mode;
    }

    @Override
    public boolean start(int authenticationMode)
    {
        // initialize properties
        _authMode = authenticationMode;
        if (_baseUrl == null)
        {
            _baseUrl = Config.BASE_URL();
        }
        if (_apiQueue == null)
        {
            _apiQueue = new GVector<GApiCall>();
        }
        if (_pausedQueue == null)
        {
            _pausedQueue = new GVector<GApiCall>();
        }

        // build user agent header
        refreshUserAgent();

        // start job queue
        _jobQueue = LibFactory.createJobQueue(LibFactory.createHandler());
        _jobQueue.start(1);

        // if the manager is marked active then activate the jobqueue
        if (_manager.isActive())
        {
            // An inactive manager leaves the job queue inactive; activating it later is left to
            // the manager.
            _jobQueue.setActive(true);
        }

        // set state
        _started = true;
        _paused = false;
        _synced = false;

        return true;
    }

    @Override
    public void stop()
    {
        // make sure we're running
        if (!_started)
        {
            return;
        }

        // set not running
        _started = false;

        // cancel pending post
        cancelScheduledPost();

        // stop watchdog
        stopJobQueueWatchdog();

        // clear connection objects
        _postScheduler = null;
        // getTokenStorage() recreates the storage on next use.
        _tokenStorage = null;

        // clear properties
        _baseUrl = null;

        // null out executing jobs
        _loginJob = null;
        _batchJob = null;
        _serialJob = null;

        // kill queues
        _pausedQueue.removeAllElements();
        _pausedQueue = null;

        // stop job queue
        _jobQueue.stop(false);
        _jobQueue = null;

        // kill API queues
        _apiQueue.removeAllElements();
        // Both queues are null from here on. cleanupBatch checks _apiQueue for null because a
        // batch may finish after stop.
        _apiQueue = null;
    }

    @Override
    public void setPaused(boolean paused)
    {
        // make sure value is state is changing
        if (paused == _paused)
        {
            // Setting the same value twice is a no-op, so calls are never moved twice.
            return;
        }

        // set paused state
        _paused = paused;

        // handle pause
        if (paused)
        {
            // move queue to paused queue
            for (int ii = 0; ii < _apiQueue.length(); ++ii)
            {
                // Order is kept: calls already paused stay ahead of those moved here.
                _pausedQueue.addElement(_apiQueue.elementAt(ii));
            }
            _apiQueue.removeAllElements();
        }

        // handle unpause
        else
        {
            // move paused queue back into queue
            for (int ii = 0; ii < _pausedQueue.length(); ++ii)
            {
                // _paused is already false, so addCall sorts each call again: batchable ones go to
                // _apiQueue and the others are posted serially right away.
                addCall(_pausedQueue.at(ii));
            }
            _pausedQueue.removeAllElements();

            // if we have data then batch it
            if (haveDataToPost())
            {
                scheduleBatchPost();
            }
        }
    }

    @Override
    public boolean isPaused()
    {
        return _paused;
    }

    @Override
    public void setBaseUrl(String baseUrl)
    {
        _baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl()
    {
        return _baseUrl;
    }

    @Override
    public boolean isLoginNeeded()
    {
        // Login is needed exactly when no token is stored for the current base URL, so changing
        // the base URL can require a new login.
        return !getTokenStorage().hasToken(getBaseUrl());
    }

    @Override
    public boolean isStarted()
    {
        return _started;
    }

    @Override
    public GJobQueue getJobQueue()
    {
        return _jobQueue;
    }

    /**
     * Get access to the token storage, created on first use.
     *
     * @return  The token storage instance
     */
    public TokenStorage getTokenStorage()
    {
        if (_tokenStorage == null)
        {
            _tokenStorage = new TokenStorage(_contextHolder);
        }
        return _tokenStorage;
    }

    @Override
    public GStoredToken getStoredToken()
    {
        return getTokenStorage().loadToken(getBaseUrl());
    }

    @Override
    public boolean isExpireTimeValid(long expireTime)
    {
        TokenStorage tokenStorage = getTokenStorage();
        return tokenStorage.isExpireTimeValid(expireTime);
    }

    @Override
    public void startJobQueueWatchdog()
    {
        if (null != _jobQueueWatchdog)
        {
            return;
        }

        // The watchdog starts only in background mode 1. Otherwise nothing is created and a later
        // call checks again.
        if (1 == Concurrent.getBackgroundMode())
        {
            _jobQueueWatchdog = new JobQueueWatchdog();
            _jobQueueWatchdog.start(_manager, _contextHolder);
        }
    }

    @Override
    public void stopJobQueueWatchdog()
    {
        if (_jobQueueWatchdog != null)
        {
            _jobQueueWatchdog.stop();
            _jobQueueWatchdog = null;
        }
    }

    @Override
    public void login(String hashedPin, String userId)
    {
        // do not execute more than one login job at a time
        if (_loginJob != null)
        {
            // A second login while one job is outstanding is dropped, not queued.
            return;
        }

        // create a new login job
        _loginJob = new LoginJob(Helpers.wrapThis(this), getBaseUrl(), hashedPin, userId);
        _jobQueue.addJob(_loginJob);
    }

    /**
     * Accepts a token supplied from outside. The token is saved first because both the agent check
     * and the unpause post only when a token is stored. When paused, the token's agent is verified
     * and queued calls resume. Otherwise the initial sync starts.
     */
    @Override
    public void login(String userId, long authToken)
    {
        // store the token
        getTokenStorage().saveToken(getBaseUrl(), userId, authToken, _authMode);

        // we are already paused, continue
        if (isPaused())
        {
            // schedule an agent profile request to verify the token's agent
            verifyTokenAgent();

            // we are now authenticated, unpause
            unpauseAfterAuthentication();
        }

        // not paused, start initial sync
        else
        {
            _manager.beginInitialSync();
        }
    }

    @Override
    public void loginSucceeded(String userId, long authToken)
    {
        // login job is done
        _loginJob = null;

        // store token
        getTokenStorage().saveToken(getBaseUrl(), userId, authToken, _authMode);

        // notify manager
        if (!isPaused())
        {
            // While paused, success is stored but the manager is not notified.
            _manager.loginSucceeded();
        }
    }

    @Override
    public void loginFailed(String reason)
    {
        // login job is done
        _loginJob = null;

        // notify manager
        _manager.loginFailed(reason);
    }

    @Override
    public void logout(int reason)
    {
        // send request to invalidate server token only for this reason
        if (1 == reason)
        {
            // The token is read before removal so it can still be sent with the logout request.
            GStoredToken storedToken = getStoredToken();
            getTokenStorage().removeToken(getBaseUrl());
            if (storedToken != null)
            {
                String token = storedToken.getToken();
                if (token != null)
                {
                    LogoutJob logoutJob = new LogoutJob(Helpers.wrapThis(this), getBaseUrl(), token, reason);
                    _jobQueue.addJob(logoutJob);
                }
            }
        }
        else
        {
            // Any other reason clears the token locally and reports success at once, without
            // contacting the server.
            getTokenStorage().removeToken(getBaseUrl());
            // immediate local logout
            logoutSucceeded(reason);
        }
    }

    @Override
    public void logoutSucceeded(int reason)
    {
        // notify manager
        _manager.logoutSucceeded(reason);
    }


    // =========================================================================
    // JOB & POST HANDLERS
    // =========================================================================

    /**
     * Pauses the request manager and associated components.  The request manager
     * will resume when 'unpauseAfterAuthentication' is called.
     */
    public void pauseForReauthentication()
    {
        // Before start() nothing is paused, including the platform's server post and directions
        // manager.
        if (!_started)
        {
            return;
        }
        setPaused(true);
        GBrirotoPrivate briroto = (GBrirotoPrivate) _manager.getBriroto();
        // The platform's own posting is paused as well, so it stops sending requests with the
        // failing token.
        briroto.getServerPost().setPaused(true);
        briroto.getDirectionsManagerPrivate().setPaused(true);
    }

    /**
     * Unpause the request manager and associated components.
     */
    public void unpauseAfterAuthentication()
    {
        setPaused(false);
        GBrirotoPrivate briroto = (GBrirotoPrivate) _manager.getBriroto();
        briroto.getServerPost().setPaused(false);
        briroto.getDirectionsManagerPrivate().setPaused(false);
    }

    @Override
    public void addCall(GApiCall call)
    {
        // make sure we are running
        if (!_started)
        {
            return;
        }

        // check paused
        if (isPaused())
        {
            // While paused every call waits here, batchable or not. They are sorted again on
            // unpause.
            _pausedQueue.addElement(call);
        }
        else
        {
            // batchable queue is set
            if (call.canBatch())
            {
                _apiQueue.addElement(call);
            }
            else
            {
                // Non-batchable calls bypass the scheduler and are posted immediately.
                doSerialPost(call);
            }
        }
    }

    @Override
    public void invokeCall(GApiCall call)
    {
        // add call
        addCall(call);

        // schedule batched call
        if (!isPaused())
        {
            // One scheduled post serves every call added before the handler runs it.
            scheduleBatchPost();
        }
    }

    /**
     * Explicitly refresh the user agent.
     */
    @Override
    public void refreshUserAgent()
    {
        // without a context holder and manager, the user agent can not be built
        if (null == _contextHolder || null == _manager)
        {
            return;
        }

        // reset string building
        StringBuilder sb = new StringBuilder(512);

        // app=-
        sb.append("app=");
        sb.append(Helpers.urlEncode(Platform.getAppName(_contextHolder.getContext())));

        // ver=-
        sb.append("&ver=");
        sb.append(Platform.getAppVersion(_contextHolder.getContext()));

        // api=2.109.300
        sb.append("&api=");
        sb.append("2.109.300");

        // os=-
        sb.append("&os=");
        sb.append(Platform.getOsName());

        // osver=-
        sb.append("&osver=");
        sb.append(Platform.getOsVersion());

        // device=-
        sb.append("&device=");
        sb.append(Helpers.urlEncode(Platform.getDeviceName()));

        // tz=-
        sb.append("&tz=");
        // The offset is formatted as [-]HH:MM. The sign comes from secs rather than hours, so
        // -1800 gives "-00:30". Likewise -19800 gives mins -330, hours 5, remainder 30, producing
        // "-05:30".
        long secs = Platform.secondsFromGMT();
        long mins = secs / 60;
        long hours = Math.abs(mins / 60);
        mins = Math.abs(mins % 60);
        if (secs < 0)
        {
            sb.append('-');
        }
        if (hours < 10)
        {
            sb.append('0');
        }
        sb.append(hours);
        sb.append(':');
        if (mins < 10)
        {
            sb.append('0');
        }
        sb.append(mins);

        // locale=-
        sb.append("&locale=");
        sb.append(Platform.getLanguage());

        // region=
        sb.append("&region=");
        sb.append(Platform.getRegion());

        // if we have organization, add id and key
        GOrganization organization = _manager.getOrganization();
        if (organization != null)
        {
            // Org id and key appear only once an organization is known. Jobs take _userAgent as a
            // finished string, so this must be refreshed after the organization or agent changes.
            sb.append("&orgId=");
            sb.append(organization.getId());
            sb.append("&apiKey=");
            sb.append(organization.getBrirotoApiKey());
        }

        // if we have agent, add id
        GAgent agent = _manager.getSelfAgent();
        if (agent != null)
        {
            sb.append("&agentId=");
            sb.append(agent.getId());
        }

        // construct user agent string
        _userAgent = sb.toString();
    }

    /**
     * Build and send serial post for a call that can't be batched.
     *
     * @param apiCall  The API endpoint metadata.
     */
    private void doSerialPost(GApiCall apiCall)
    {
        // serial long post handler
        if (isLoginNeeded())
        {
            // Need authentication, silently ignore
            return;
        }

        // pass the metadata to the serial job
        _serialJob = new HttpSerialJob(getBaseUrl(), getStoredToken().getToken(), _userAgent, new SerialJobListener(Helpers.wrapThis(this)), apiCall);
        // Reached only with a stored token, so getStoredToken() above is non-null. Without a token
        // the call is dropped, not kept.
        _jobQueue.addJob(_serialJob);
    }

    /**
     * Build and send batch post.  Batch post collects all requests up to the
     * outstanding limit and sends them at once.
     */
    private void doBatchPost()
    {
        // clear next scheduler
        cancelScheduledPost();

        // if we aren't running we can't do anything
        if (!_started)
        {
            // Not in required state, silently ignore
            return;
        }

        // batchable queue is set
        if (isLoginNeeded())
        {
            // Need authentication, silently ignore.
            // Assuming if token is not available we can not do anything.
            return;
        }

        // if we do not have data to post
        if (!haveDataToPost())
        {
            return;
        }

        // create next job
        startBatch();
    }

    /**
     * Schedule next batch post.
     */
    private void scheduleBatchPost()
    {
        // we need authentication, no scheduler required
        if (isLoginNeeded())
        {
            // Need authentication, no scheduler required
            return;
        }

        // check for scheduled post
        if (_postScheduler != null)
        {
            // At most one post is pending at a time; further requests ride on it.
            return;
        }

        // schedule next post
        _postScheduler = new PostTimer(Helpers.wrapThis(this));
        // The post runs later on the manager's handler, so calls added in the same pass join this
        // batch.
        _manager.getHandler().post(_postScheduler);
    }

    /**
     * Cancel the scheduled batch post.
     */
    private void cancelScheduledPost()
    {
        // no more posting
        _postScheduler = null;
    }

    /**
     * Returns true if a batch job is in flight.
     */
    public boolean isPosting()
    {
        return _batchJob != null;
    }

    /**
     * Dispatches the queued calls in batches of at most 16.
     */
    private void startBatch()
    {
        // clear state
        _partialPost = false;
        // For example, 40 queued calls send 16 now and leave 24. batchCompleted then schedules the
        // next post.
        int count = _apiQueue.size();

        // we have more items than allowed
        if (16 < count)
        {
            _partialPost = true;
            GVector<GApiCall> batchQueue = new GVector<GApiCall>(16);
            for (int ii = 0; ii < 16; ++ii)
            {
                batchQueue.addElement(_apiQueue.elementAt(ii));
            }
            // Only the 16 copied calls are removed; the remainder keeps its order.
            _apiQueue.removeRange(0, 16);
            dispatchBatch(new BatchQueue(new BatchListener(Helpers.wrapThis(this)), batchQueue));
        }

        // we have less then allowed amount, post all at once
        else if (0 != count)
        {
            // With 16 or fewer, the whole vector is handed over and replaced, so calls added
            // meanwhile go to a new queue.
            GVector<GApiCall> batchQueue = _apiQueue;
            _apiQueue = new GVector<GApiCall>();
            dispatchBatch(new BatchQueue(new BatchListener(Helpers.wrapThis(this)), batchQueue));
        }
    }

    /**
     * Queue batch job to post.
     */
    private void dispatchBatch(BatchQueue bundle)
    {
        // post new batch
        _batchJob = new HttpBatchJob(getBaseUrl(), getStoredToken().getToken(), _userAgent, bundle);
        // Only one batch job is tracked. isPosting() stays true until cleanupBatch clears it.
        _jobQueue.addJob(_batchJob);
    }

    /**
     * Call after a batch is completed.  This is done to handle posting partially complete batches.
     */
    private void cleanupBatch(BatchQueue bundle)
    {
        // remaining endpoints of the batch
        GVector<GApiCall> queue = null;

        // batch job is done
        _batchJob = null;

        // if we have a batch queue extract the remaining endpoints
        if (bundle != null)
        {
            // Calls the bundle still holds are put back ahead of calls queued since the batch
            // started, keeping their original order first.
            queue = bundle.getEndpoints();
        }

        // if we have a queue with items, it was not reset so we
        // need to handle the requests that were initially sent
        // out in it
        if (queue != null && queue.size() > 0)
        {
            // mark as partial post
            _partialPost = true;

            // append all non-pushed API queue items (these were added after the
            // batch started and were not sent) so they may be fulfilled
            if (_apiQueue != null)
            {
                Enumeration<GApiCall> en = _apiQueue.elements();
                while (en.hasMoreElements())
                {
                    queue.addElement(en.nextElement());
                }
            }

            // enqueue our queue
            _apiQueue = queue;
        }
    }

    /**
     * Called when a batch has completed.
     */
    public void batchCompleted(BatchQueue bundle)
    {
        // clean up batch
        cleanupBatch(bundle);

        // if we are still running, continue
        if (_manager != null && _started)
        {
            // prevent further post scheduling when paused
            _synced = true;
            // _synced is set on every completion while started. sessionFailed relies on it to
            // choose reauthentication over logout.
            if (!_paused)
            {
                // if there's still data, post again
                if (haveDataToPost())
                {
                    scheduleBatchPost();
                }
            }
        }
    }

    /**
     * Called when a batch has failed.
     */
    public void batchFailed(BatchQueue bundle)
    {
        // clean up batch
        cleanupBatch(bundle);
    }

    /**
     * Called when the session fails.
     */
    public void sessionFailed(String reason)
    {
        // authentication failed, token is invalid
        if (2 == _authMode && _synced)
        {
            // requests that may depend on token should be paused to avoid further redundant
            // fails and no new jobs should be created until we have a fresh token
            pauseForReauthentication();
            // pass partner a notification about failure and request new token
            _manager.requestUpdatedToken();
        }
        else
            // authentication failed
        {
            // Either the mode is not 2 or no batch has completed since start, so a session failure
            // ends in logout.
            _manager.logout(4, true);
        }
    }

    /**
     * Event triggered by the serial job when an invalid token.
     */
    public void serialJobInvalidToken(HttpSerialJob serialJob, String msg)
    {
        // authentication failed, token is invalid
        if (2 == _authMode)
        {
            // requests that may depend on token should be paused to avoid further redundant
            // fails and no new jobs should be created until we have a fresh token
            pauseForReauthentication();
            // get original request
            GApiCall failedCall = serialJob.getCall();
            // reset it, mark for post
            failedCall.reset();
            // and enqueue again to resend later when token will be updated
            addCall(failedCall);
            // pass partner a notification about failure and request new token
            _manager.requestUpdatedToken();
        }
        else
            // authentication failed
        {
            // In mode 2 the pause comes before addCall, so the reset call waits in the paused
            // queue until a new token arrives. In any other mode the call is not retried and the
            // session logs out.
            _manager.logout(4, true);
        }
    }

    // =========================================================================
    // PRIVATE METHODS
    // =========================================================================

    /**
     * Returns true if we have data to post.
     */
    private boolean haveDataToPost()
    {
        // Only _apiQueue counts; calls waiting in the paused queue are not data to post.
        return 0 < _apiQueue.length();
    }

    /**
     * Verifies that the agent associated with the provided token is correct.  If not,
     * an immediate logout will occur.
     */
    private void verifyTokenAgent()
    {
        // build an agent profile request
        AgentProfileTask task = new AgentProfileTask(Helpers.wrapThis(this));
        AgentProfileCall call = new AgentProfileCall(task);
        // A serial post ignores the paused state, which lets the check run while other calls are
        // still held.
        doSerialPost(call);
    }

    /**
     * Called when the agent profile has loaded successfully.  Compares the returned agent ID to that of the current
     * agent that is represented by the associated token, and fails if not correct.
     */
    protected void agentProfileLoaded(GAgentPrivate agent)
    {
        // check if agent id changed from stored one
        if (agent.getId() != _manager.getSelfAgent().getId())
        {
            // A token for a different agent than the current self agent logs out at once. The self
            // agent must be set here.
            _manager.logout(4, true);
        }
    }

    /**
     * Called when the agent profile has failed to load.
     */
    protected void agentProfileFailedToLoad(String error)
    {
        // A profile that fails to load is treated the same as an agent mismatch.
        _manager.logout(4, true);
    }






    /**
     * Static helper that forwards serial job token failures to the manager it was given.
     */
    private static class SerialJobListener implements HttpSerialJob.GSerialJobListener
    {
        private RequestManager _requestManager;

        public SerialJobListener(RequestManager requestManager)
        {
            _requestManager = requestManager;
        }

        @Override
        public void invalidToken(HttpSerialJob serialJob, String msg)
        {
            _requestManager.serialJobInvalidToken(serialJob, msg);
        }
    }






    /**
     * This is the delayed post handler.
     */
    private static class PostTimer implements Runnable
    {
        private RequestManager _requestManager;

        public PostTimer(RequestManager requestManager)
        {
            _requestManager = requestManager;
        }

        @Override
        public void run()
        {
            // Can still run after cancelScheduledPost or stop, which only clear the field.
            // doBatchPost therefore rechecks _started and the token.
            _requestManager.doBatchPost();
        }
    }







    /**
     * Listener for the batch job
     */
    private static class BatchListener implements GBatchListener
    {
        /**
         * Forwards batch job outcomes to the manager it was given.
         */
        private RequestManager _requestManager;

        public BatchListener(RequestManager requestManager)
        {
            _requestManager = requestManager;
        }

        @Override
        public void batchCompleted(BatchQueue queue)
        {
            _requestManager.batchCompleted(queue);
        }

        @Override
        public void batchFailed(BatchQueue queue)
        {
            _requestManager.batchFailed(queue);
        }

        @Override
        public void sessionFailed(String reason)
        {
            _requestManager.sessionFailed(reason);
        }
    }






    /**
     * Task to handle the agent profile retrieval.
     */
    private static class AgentProfileTask extends ApiCall.ApiListenerBase
    {
        private RequestManager _requestManager;

        public AgentProfileTask(RequestManager requestManager)
        {
            _requestManager = requestManager;
        }

        @Override
        public void complete(Object object, Object extra)
        {
            // The result object is assumed to be a GAgentPrivate.
            _requestManager.agentProfileLoaded((GAgentPrivate)object);
        }

        @Override
        public void failed(String error)
        {
            _requestManager.agentProfileFailedToLoad(error);
        }
    }
}
