package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.core.GPrimitive;

/**
 * Fetches the settings the server keeps for this app: GET config, answering an object of settings
 * sections. They are merged into the stored settings, which are saved, and config listeners are
 * told that the settings changed.
 */
class ConfigFetchEndpoint extends BaseEndpoint
{
    public ConfigFetchEndpoint(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        result = m_response = new ServerResponse(true, false);
    }

    @Override
    public void cancel()
    {
        result = m_response = new ServerResponse(true, false);
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("config");
        return false;
    }

    @Override
    public boolean process()
    {
        if (!m_response.status.equals("ok"))
        {
            return false;
        }

        GPrimitive settings = m_response.getBody();
        if ((null != settings) && settings.isObject())
        {
            GConfig config = m_briroto.getConfig();
            config.getContents().merge(settings, true);
            ((GConfigPrivate)config).save();
            config.eventsOccurred(m_briroto, 11, 15, config);
        }
        return true;
    }

    /**
     * One fetch in the queue is enough.
     */
    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        return (endpoint instanceof ConfigFetchEndpoint) ? 4 : 0;
    }

    private GBrirotoPrivate m_briroto;
    private ServerResponse m_response;
}
