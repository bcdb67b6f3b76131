/*
 * start must come before login or create, because both need the server post's base URL and the job
 * queue from the GBrirotoPrivate. stop aborts any pending job and clears the owner and listener.
 * Each request becomes an AccountJob queued on the job queue. m_job holds the one live request,
 * and onAnswer drops an answer from any job that is no longer m_job, so an answer to a replaced or
 * aborted request never reaches the listener.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Gets an access token for the server post, outside the batch queue (which needs the token):
 * POST {base}account/login with {"api_key","username","password"[,"device_id"]} answers
 * {"access_token","expires_in"}, and POST {base}account/create with {"api_key"} answers a new
 * {"username","password"}. The outcome goes to the account listener. A request that did not reach
 * the server is retried; an explicit refusal is reported as a failure.
 */
class AccountLogin implements GAccountManager
{
    public AccountLogin()
    {
    }

    @Override
    public void setAccountListener(GAccountListener listener)
    {
        m_listener = listener;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
    }

    @Override
    public void stop()
    {
        if (null != m_job)
        {
            m_job.abort();
            m_job = null;
        }
        m_briroto = null;
        m_listener = null;
    }

    @Override
    public boolean login(String apiKey, String accountName, String accountPassword)
    {
        // Before start, after stop, or with an empty name or password, login returns false and
        // queues nothing.
        if ((null == m_briroto) || Helpers.isEmpty(accountName) || Helpers.isEmpty(accountPassword))
        {
            return false;
        }

        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("api_key"), Helpers.safeStr(apiKey));
        body.put(Helpers.staticString("username"), accountName);
        body.put(Helpers.staticString("password"), accountPassword);
        // device_id is added only when the config has one, and is sent in its string form.
        Object deviceId = ((GConfigPrivate)m_briroto.getConfig()).getDeviceId();
        if (null != deviceId)
        {
            body.put(Helpers.staticString("device_id"), deviceId.toString());
        }

        // The false flag marks a login job; onAnswer uses it to choose between loggedIn and
        // accountCreated, and between the two failure callbacks.
        return send(new AccountJob(Helpers.wrapThis(this), Helpers.staticString("account/login"), JsonSerializer.toString(body), false));
    }

    @Override
    public boolean create(String apiKey)
    {
        if (null == m_briroto)
        {
            return false;
        }

        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("api_key"), Helpers.safeStr(apiKey));

        return send(new AccountJob(Helpers.wrapThis(this), Helpers.staticString("account/create"), JsonSerializer.toString(body), true));
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    //---------------------------------------------------------------------------------------------

    private boolean send(AccountJob job)
    {
        // Without a base URL it returns false before touching m_job, so a request already running
        // is not aborted.
        String baseUrl = m_briroto.getServerPost().getBaseUrl();
        if (Helpers.isEmpty(baseUrl))
        {
            return false;
        }

        // Only one request at a time; a newer one replaces the older.
        if (null != m_job)
        {
            m_job.abort();
        }
        m_job = job;
        // The full URL is StaticConfig.HTTPS(), then the base URL, then the job's path, for
        // example the HTTPS prefix, the base URL and "account/login".
        m_job.setUrl(StaticConfig.HTTPS() + baseUrl);
        m_briroto.getJobQueue().addJob(m_job);
        return true;
    }

    private void onAnswer(AccountJob job, GPrimitive packet)
    {
        // Drops answers from a replaced job, or from a job aborted by stop, which set m_job to
        // null. With no listener, m_job is left in place.
        if ((job != m_job) || (null == m_listener))
        {
            return;
        }
        // Cleared before the listener runs, so a login or create started from inside the callback
        // is not aborted by send and is not overwritten afterwards.
        m_job = null;

        String result = packet.getString(Helpers.staticString("result"));
        GPrimitive response = packet.get(Helpers.staticString("response"));
        // Success needs both result "ok" and a response object. An "ok" without a response, like
        // any other result, is reported as a refusal.
        if (Helpers.safeEquals(result, "ok") && (null != response))
        {
            if (job.isCreate())
            {
                m_listener.accountCreated(response.getString(Helpers.staticString("username")), response.getString(Helpers.staticString("password")));
            }
            else
            {
                // expires_in is in seconds; the listener gets the token's lifetime in ms.
                m_listener.loggedIn(response.getString(Helpers.staticString("access_token")), response.getLong(Helpers.staticString("expires_in")) * 1000L);
            }
            return;
        }

        String error = null;
        String detail = null;
        // Without a meta object, error and detail stay null and are still passed to ServerError.
        GPrimitive meta = packet.get(Helpers.staticString("meta"));
        if (null != meta)
        {
            error = meta.getString(Helpers.staticString("error"));
            detail = meta.getString(Helpers.staticString("error_detail"));
        }
        ServerError serverError = new ServerError(1, error, detail);
        Debug.log(4, Helpers.staticString("[AccountLogin] refused: ") + Helpers.safeStr(error));

        if (job.isCreate())
        {
            m_listener.failedToCreate(true, 2, serverError);
        }
        else
        {
            m_listener.failedToLogin(8, serverError);
        }
    }

    /**
     * One account request. Only an answer that parses goes to the owner; anything else is retried.
     */
    private static class AccountJob extends HttpJob
    {
        public AccountJob(AccountLogin owner, String path, String body, boolean create)
        {
            m_owner = owner;
            m_path = path;
            m_body = body;
            m_create = create;
        }

        public void setUrl(String baseUrl)
        {
            // Must be called before the job runs, because onPreProcess reads m_url.
            m_url = baseUrl + m_path;
        }

        public boolean isCreate()
        {
            return m_create;
        }

        @Override
        public void onPreProcess()
        {
            _httpConnection.setUrl(m_url);
            _httpConnection.setRequestMethod(2);
            _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
            _httpConnection.setRequestData(m_body);
        }

        @Override
        public void onProcessResponse()
        {
            // Reset on every response, so a failed attempt cannot leave an older packet for
            // onComplete.
            m_packet = null;
            if (!isSucceeded())
            {
                return;
            }

            String data = _httpConnection.getResponseDataString();
            Helpers.dumpPackets(data);
            m_packet = JsonSerializer.toPrimitive(data);
            // A body that does not parse, or parses to something other than an object, marks the
            // job as not succeeded, so onAnswer is not called.
            _success = (null != m_packet) && m_packet.isObject();
        }

        @Override
        public void onComplete()
        {
            // The base handling runs first. The owner hears only about answers that parsed; failed
            // transfers never reach onAnswer.
            super.onComplete();
            if (_success)
            {
                m_owner.onAnswer(Helpers.wrapThis(this), m_packet);
            }
        }

        private AccountLogin m_owner;
        private String m_path;
        private String m_body;
        private String m_url;
        private boolean m_create;
        private GPrimitive m_packet;
    }

    private GBrirotoPrivate m_briroto;
    private GAccountListener m_listener;
    private AccountJob m_job;
}
