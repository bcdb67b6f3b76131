package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

/**
 * Handoff provider that is forced on by the app with a profile rather than discovered. While
 * active it runs a ticket detector that hands our tickets over to the provider. Subclasses name
 * the provider; its handoff id and name default to the provider id.
 */
abstract class ProviderBase implements GHandoffProviderPrivate
{
    public ProviderBase()
    {
    }

    public String getHandoffId()
    {
        return getProviderId();
    }

    public String getProviderName()
    {
        return getProviderId();
    }

    //---------------------------------------------------------------------------------------------
    // GHandoffProviderPrivate
    //---------------------------------------------------------------------------------------------

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
    }

    @Override
    public void stop()
    {
        deactivateProvider();
        m_briroto = null;
    }

    @Override
    public void activateProvider()
    {
        if ((null != m_detector) || (null == m_briroto) || !isHandoffAllowed() || !isHandoffAvailable())
        {
            return;
        }
        m_detector = new TicketDetector(m_briroto, m_profile, getProviderName(), getHandoffId());
        m_detector.start();
        m_briroto.addListener(m_detector);
    }

    @Override
    public void deactivateProvider()
    {
        if (null == m_detector)
        {
            return;
        }
        if (null != m_briroto)
        {
            m_briroto.removeListener(m_detector);
        }
        m_detector.stop();
        m_detector = null;
    }

    @Override
    public void setActive(boolean active)
    {
        m_active = active;
    }

    @Override
    public void setProfile(GPrimitive profile)
    {
        m_profile = profile;
    }

    @Override
    public GPrimitive getConfig()
    {
        return m_config;
    }

    @Override
    public boolean isForceable()
    {
        return true;
    }

    @Override
    public void allowHandoff()
    {
        m_handoffAllowed = true;
    }

    @Override
    public boolean isHandoffAllowed()
    {
        return m_handoffAllowed;
    }

    /**
     * Available once a profile has been given.
     */
    @Override
    public boolean isHandoffAvailable()
    {
        return (null != m_profile);
    }

    protected GBrirotoPrivate m_briroto;
    protected GPrimitive m_profile;
    private boolean m_active = false;
    private boolean m_handoffAllowed = true;
    private GPrimitive m_config = CoreFactory.createPrimitive(2);
    private TicketDetector m_detector;
}
