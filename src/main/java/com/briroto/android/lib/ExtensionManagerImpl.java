package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class ExtensionManagerImpl implements GExtensionManager, GExtensionListener
{
    /**
     * Constructor
     */
    public ExtensionManagerImpl()
    {
        m_active = false;
        m_extensions = new GVector<GExtension>();
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GExtensionManager#setActive(boolean)
     */
    @Override
    public void setActive(boolean active)
    {
        // An unchanged state is a no-op, so extensions are not told twice.
        if (m_active == active) {
            return;
        }

        m_active = active;

        int count = m_extensions.size();
        for (int i = 0 ; i < count ; ++i) {
            GExtension extension = m_extensions.elementAt(i);
            extension.setActive(m_active);
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GExtensionManager#enable(com.briroto.android.lib.GExtension, boolean)
     */
    @Override
    public void enable(GExtension extension, boolean enable)
    {
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GExtensionManager#setBrand(java.lang.String)
     */
    @Override
    public void setBrand(String brand)
    {
        // This brand is restored whenever the active extension deactivates.
        m_brand = brand;
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GExtensionManager#getExtensions()
     */
    @Override
    public GArray<GExtension> getExtensions()
    {
        return m_extensions;
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GExtensionManager#add(com.briroto.android.lib.GExtension)
     */
    @Override
    public void add(GExtension extension)
    {
        // Add to the managed collection
        m_extensions.addElement(extension);

        // Start it right away if the manager is already running
        if (m_briroto != null) {
            // Added after start(), so started immediately. If the manager is inactive, the new
            // extension is set inactive too; no setActive(true) is sent when active.
            extension.start(m_briroto, createListener());
            if (!m_active) {
                extension.setActive(false);
            }
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GExtensionManager#start(com.briroto.android.api.GBriroto)
     */
    @Override
    public void start(GBriroto briroto)
    {
        // Init
        m_briroto = briroto;

        // Start up the various modules
        GExtensionListener listener = createListener();
        int count = m_extensions.size();
        for (int i = 0 ; i < count ; ++i) {
            GExtension extension = m_extensions.elementAt(i);
            // All extensions share one listener wrapper, and activation state is not pushed here.
            extension.start(m_briroto, listener);
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GExtensionManager#stop()
     */
    @Override
    public void stop()
    {
        // First, shutdown modules
        int count = m_extensions.size();
        for (int i = 0 ; i < count ; ++i) {
            GExtension extension = m_extensions.elementAt(i);
            extension.stop();
        }

        // Finally, clear state
        m_extensions.removeAllElements();
        // The list is emptied, so extensions must be added again after a restart. With m_briroto
        // null, add() no longer starts them.
        m_briroto = null;
        m_activeExtension = null;
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GExtensionListener#activated(com.briroto.android.lib.GExtension)
     */
    @Override
    public void activated(GExtension extension)
    {
        if ((m_activeExtension != null) && (m_activeExtension != extension)) {
            Debug.log(5, "[ExtensionManager.activated] Attempting to activate extension " + extension.getName() + " while extension " + m_activeExtension.getName() + " is active");
        }

        // A conflicting activation is only logged, and the latest activation always takes over.
        // Needs start() first, since the brand change goes through m_briroto.
        m_activeExtension = extension;

        // Change brand
        m_briroto.setBrand(extension.getBrand());
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GExtensionListener#deactivated(com.briroto.android.lib.GExtension)
     */
    @Override
    public void deactivated(GExtension extension)
    {
        // A deactivation from an extension that is not the active one leaves state and brand
        // untouched.
        if ((m_activeExtension != null) && (m_activeExtension != extension)) {
            Debug.log(5, "[ExtensionManager:deactivated] Attempting to deactivate extension " + extension.getName() + " while extension " + m_activeExtension.getName() + " is active");
            return;
        }

        m_activeExtension = null;

        // Reset brand
        m_briroto.setBrand(m_brand);
    }


    /**
     * Wraps this manager as the listener handed to extensions
     */
    private GExtensionListener createListener()
    {
        return Helpers.wrapThis(this);
    }


    private GBriroto m_briroto;
    private GExtension m_activeExtension;
    private GVector<GExtension> m_extensions;
    private String m_brand;
    private boolean m_active;
}
