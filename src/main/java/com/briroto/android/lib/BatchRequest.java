package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.JsonParser;

import java.util.Enumeration;

/**
 * Sends endpoints either as one JSON batch or one at a time from the head of the list. m_urls and
 * m_results are matched by index.
 */
class BatchRequest implements GCommon {
    public BatchRequest(GBrirotoPrivate briroto, ServerPostCallback callback, GVector<GApiEndpoint> endpoints) {
        m_briroto = briroto;
        m_callback = callback;
        m_endpoints = endpoints;
        m_urls = new GVector<String>();
        m_results = new GVector<GApiEndpoint>();
        m_ts = 0;
        // Captured now, so a rejection reports the token this request actually used, even if the
        // stored token changes later.
        m_accessToken = m_briroto.getServerPost().getAccessToken();
    }

    public GVector<GApiEndpoint> getEndpoints() {
        return m_endpoints;
    }

    public GApiEndpoint getFirstEndpoint() {
        return m_endpoints.elementAt(0);
    }

    public void setEndpoints(GVector<GApiEndpoint> endpoints) {
        m_endpoints = endpoints;
    }

    /**
     * Only an "ok" batch status processes results. The endpoint list is rebuilt to hold just the
     * retries, and the loop stops early if the engine stops.
     */
    public void onBatchComplete() {
        // set the server time we received
        setServerTime(m_ts);

        // if it was completely fine
        if (!Helpers.isEmpty(m_status) && m_status.equals("ok")) {
            // clear the endpoints list; we'll readd any retries as needed
            m_endpoints.removeAllElements();

            // get all messages in results set; for each
            for (int i = 0, size = m_results.size(); i < size && m_briroto.isStarted(); ++i) {
                // get result and associated endpoint
                GApiEndpoint endpoint = m_results.elementAt(i);
                // Relies on buildBatchBody having recorded one URL per endpoint, in the same order
                // the results arrive.
                String url = m_urls.elementAt(i);

                // get the result status and associated http status code
                String result = endpoint.getResult();
                long code = endpoint.getCode();

                // if the server did not report success
                if (!result.equals("ok")) {
                    // if the server wasn't able to process it for any temporal server-side reason
                    if (result.equals("retry")) {
                        m_endpoints.addElement(endpoint);
                        Debug.log(3, url + " needs to be retried");
                        continue;
                    }
                    // if the server failed with a status code that we can move past, schedule a retry so we can continue onward
                    else if (result.equals("failure") && (code > 501L)) {
                        m_endpoints.addElement(endpoint);
                        Debug.log(3, url + " failed with status code " + Helpers.toString(code) + " and needs to be retried.");
                        continue;
                    }
                    // if rate limited, remember it and drop this endpoint
                    else if (result.equals("rate_limited")) {
                        m_briroto.getServerPost().rememberEvents(134217728);
                        Debug.log(3, url + " was rate limited");
                        // Rate-limited endpoints are dropped, neither retried nor processed.
                        continue;
                    }
                }

                // allow the endpoint to process the result
                if (endpoint.process()) {
                    Debug.log(3, url + " succeeded");
                } else {
                    Debug.log(4, url + " failed with error: " + Helpers.safeStr(endpoint.getError()) + " details: " + Helpers.safeStr(endpoint.getErrorDetail()));
                }
            }

            // grab the config
            GConfigPrivate config = (GConfigPrivate) m_briroto.getConfig();

            // if request is coming back with file level change update it
            String fileLevel = fileLogLevel;
            if (null != fileLevel) {
                config.setFileLevel(fileLevel);
            }

            // if request is coming back with debug level change update it
            String debugLevel = debugLogLevel;
            if (null != debugLevel) {
                config.setDebugLevel(debugLevel);
            }

            // inform callback complete
            m_callback.onBatchFinished(Helpers.wrapThis(this));
        } else {
            Debug.log(4, "http://batch: failed with error: " + Helpers.safeStr(m_error) + " details: " + Helpers.safeStr(m_errorDetail));
            if (Helpers.isEmpty(m_error)) {
                // With no error text, neither onBatchMerged nor onAccessTokenRejected is called.
                return;
            }

            // if rate limited, remember it and drop all endpoints
            if (m_error.equals("rate_limited")) {
                m_briroto.getServerPost().rememberEvents(134217728);
                // Endpoints are dropped before onBatchMerged runs, so the callback sees an empty
                // list.
                m_endpoints.removeAllElements();
            }

            // inform callback with failure information first, and then credential problem second
            m_callback.onBatchMerged(Helpers.wrapThis(this));

            // if we have credential issue
            if (m_error.equals("oauth_token")) {
                // inform callback specifically when failed due to invalid credential
                m_callback.onAccessTokenRejected(m_accessToken);
            }
        }
    }

    /**
     * Always reports failure. When cancelled, each endpoint is also cancelled first.
     */
    public void dispatchBatch(boolean cancelled) {
        // if we're cancelling the batch
        if (cancelled) {
            // cancel each sub endpoint
            Enumeration<GApiEndpoint> enumEndpoints = m_endpoints.elements();
            while (enumEndpoints.hasMoreElements()) {
                enumEndpoints.nextElement().cancel();
            }
        }

        m_callback.onBatchMerged(Helpers.wrapThis(this));
    }

    /**
     * Example with two endpoints:
     * [{"method":M1,"url":"u1"},{"method":M2,"url":"u2","body":{"x":1}}]. The post text and the
     * URL are inserted as they are, so the post must already be valid JSON. Each call appends to
     * m_urls, so it must run once per batch.
     */
    public String buildBatchBody(GPrimitive postInfo) {

        // build POST JSON array
        int size = m_endpoints.size();
        // Rough capacity of 1024 chars per endpoint, to limit regrowth.
        StringBuilder builder = new StringBuilder(size * 1024);
        builder.append('[');
        boolean userAgent = false;
        for (int i = 0; i < size; ++i) {
            // for each endpoint, grab URL and POST
            GApiEndpoint endpoint = m_endpoints.elementAt(i);
            String url = BaseEndpoint.buildUrl(null, endpoint);
            String post = endpoint.post();

            // determine method
            boolean hasPost = !Helpers.isEmpty(post);
            int httpMethod = HttpJob.pickMethod(endpoint.methodType(), hasPost);

            // write out endpoint
            builder.append("{\"method\":\"");
            builder.append(HttpJob.httpMethodEnumToString(httpMethod));
            builder.append("\",\"url\":\"");
            builder.append(url);
            builder.append('\"');
            if (hasPost) {
                builder.append(",\"body\":");
                builder.append(post);
            }
            builder.append('}');

            // separate with a comma unless last entry
            if (i < (size-1)) {
                builder.append(',');
            }

            // remember
            m_urls.addElement(url);

            // track if any endpoint needs a specific user agent
            userAgent = userAgent || endpoint.userAgent();
        }
        builder.append(']');

        // flag whether any endpoint needs the user agent
        postInfo.set(postInfo.getBool() | userAgent);

        // return the end result
        return builder.toString();
    }

    public boolean parseResponse(String data) {
        // parse potentially large http response
        JsonParser parser = new JsonParser();
        BatchResponseHandler handler = new BatchResponseHandler(m_endpoints, m_results, parser);
        parser.pushHandler(handler);
        boolean result = parser.parse(data);
        // Metadata is copied even when parsing fails, so fields may be null or partial.
        parser.clearStack();

        // copy result meta data
        m_status = handler.batchResult;
        m_error = handler.batchError;
        m_errorDetail = handler.batchErrorDetail;
        m_ts = handler.batchTime;
        fileLogLevel = handler.fileLevel;
        debugLogLevel = handler.debugLevel;
        return result;
    }

    /**
     * Handles the head endpoint. It returns true only when more endpoints remain to send. On a
     * rate-limited error it returns false without removing the head or calling the callback.
     */
    public boolean onSingleResponse(String url) {
        GApiEndpoint endpoint = m_endpoints.elementAt(0);

        // set the server time we received
        setServerTime(endpoint.getTime());

        // handle the endpoint result
        boolean result = endpoint.getResult().equals("ok") ? true : false;
        if (!result) {
            String error = endpoint.getError();
            if ("oauth_token".equals(error)) {
                // inform callback and override access tokens
                m_callback.onBatchMerged(Helpers.wrapThis(this));
                m_callback.onAccessTokenRejected(m_accessToken);
                return false;
            } else if ("rate_limited".equals(error)) {
                m_briroto.getServerPost().rememberEvents(134217728);
                return false;
            }
        }

        // allow the endpoint to process the result
        if (endpoint.process()) {
            Debug.log(3, url + " succeeded");
        } else {
            Debug.log(4, url + " failed with error: " + endpoint.getError() + " details: " + endpoint.getErrorDetail());
        }

        // if the briroto engine was stopped in "process" then don't dispose of endpoints
        if (!m_briroto.isStarted()) {
            // The head endpoint stays in the list when the engine stopped during process().
            return false;
        }

        // remove the head endpoint
        m_endpoints.removeElementAt(0);

        // if nothing else needs doing
        if (0 == m_endpoints.size()) {
            // inform callback complete
            m_callback.onBatchFinished(Helpers.wrapThis(this));
            return false;
        }

        return true;
    }

    /**
     * Zero means no server time and is ignored. The network event fires only on the first bias
     * set.
     */
    private void setServerTime(long serverTime) {
        // if no server time present, then ignore it
        if (0 == serverTime) {
            return;
        }

        // grab corrected time class
        GCorrectedTime correctedTime = m_briroto.getCorrectedTime();

        // if first time setting the bias
        boolean notify = !correctedTime.isBiasSet();

        // set ts so we can calculate current offset
        correctedTime.setServerTime(serverTime);

        // if we have calculated time bias for the first time
        if (notify) {
            // dispatch event notification on first bias set
            m_briroto.getNetworkManager().eventsOccurred(m_briroto, 5, 512, null);
        }
    }
    public String debugLogLevel;
    public String fileLogLevel;
    private ServerPostCallback m_callback;
    private GBrirotoPrivate    m_briroto;
    private GVector<GApiEndpoint> m_endpoints;
    private GVector<String> m_urls;
    private GVector<GApiEndpoint> m_results;
    private String                m_accessToken;
    private String m_status;
    private String m_error;
    private String m_errorDetail;
    private long m_ts;
    private GJsonHandler        m_json;
}
