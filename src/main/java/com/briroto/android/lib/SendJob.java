package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Sends a BatchRequest as one POST to {base}batch and hands the answer back to it. A batch that
 * could not be sent or read is failed back to the server post, which queues its endpoints again,
 * so the job itself is never retried. Each outcome is reported to the network manager.
 */
class SendJob extends HttpJob
{
    public SendJob(GBrirotoPrivate briroto, BatchRequest request)
    {
        m_briroto = briroto;
        m_request = request;

        GServerPost serverPost = briroto.getServerPost();
        m_baseUrl = serverPost.getBaseUrl();
        m_accessToken = serverPost.getAccessToken();
        m_userAgent = serverPost.getUserAgent();
    }

    @Override
    public void onPreProcess()
    {
        // Nothing to send, or no way to authorize it.
        if ((0 == m_request.getEndpoints().size()) || Helpers.isEmpty(m_accessToken) || Helpers.isEmpty(m_baseUrl))
        {
            abort();
            return;
        }

        // The body records the endpoint URLs in the request, so it is built only once.
        if (null == m_body)
        {
            GPrimitive postInfo = new Primitive(false);
            m_body = m_request.buildBatchBody(postInfo);
            m_sendUserAgent = postInfo.getBool();
        }

        _httpConnection.setUrl(StaticConfig.HTTPS() + m_baseUrl + Helpers.staticString("batch"));
        _httpConnection.setRequestMethod(2);
        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
        if (m_sendUserAgent)
        {
            _httpConnection.setRequestHeader(Helpers.staticString("X-BrirotoAgent"), m_userAgent);
        }
        setAuthorization(m_accessToken);
        _httpConnection.setRequestData(m_body);

        if (Debug.getLevel() <= 2)
        {
            Debug.dumpPackets(m_body);
        }
    }

    @Override
    public void onProcessResponse()
    {
        m_parsed = false;
        if (!isSucceeded())
        {
            return;
        }

        String data = _httpConnection.getResponseDataString();
        Helpers.dumpPackets(data);
        m_parsed = m_request.parseResponse(data);
        _success = m_parsed;
    }

    @Override
    public void onComplete()
    {
        super.onComplete();
        m_briroto.getNetworkManagerPrivate().requestCompleted(m_parsed);

        if (m_parsed)
        {
            m_request.onBatchComplete();
        }
        else
        {
            m_request.dispatchBatch(false);
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
        m_request.dispatchBatch(true);
    }

    @Override
    public int getRetryInterval(int failures)
    {
        return -1;
    }

    private GBrirotoPrivate m_briroto;
    private BatchRequest m_request;
    private String m_baseUrl;
    private String m_accessToken;
    private String m_userAgent;
    private String m_body;
    private boolean m_sendUserAgent;
    private boolean m_parsed;
}
