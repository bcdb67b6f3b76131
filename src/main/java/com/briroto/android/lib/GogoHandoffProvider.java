/*
 * Runs an in-flight Wi-Fi handoff provider as nested stages, each guarded so that a repeated start
 * or stop does nothing. attachBriroto opens a Wi-Fi session: a background job queue, a
 * FlightServerWatcher that queues a location request on that queue and posts the next one 10
 * seconds after each poll is done, and Wi-Fi pulling. When the watcher reports a flight, polling
 * stops and a provider session begins: it swaps in a polling location provider and SMS send mode,
 * saving the originals, and registers this object as handoff provider. A ticket detector starts
 * once the provider is attached, the profile is handoff-ready and handoff has been allowed. reset
 * tears the stages down from the inside out.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class GogoHandoffProvider implements HandoffProvider, WifiInfoSource
{

    //=========================================================================
    // Private Support Classes
    //=========================================================================

    private static class FlightServerWatcher implements LocationRequestJob.LocationRequestCallbacks
    {
        /**
         * One instance is created per start2 and reposted by scheduleNext for every later poll,
         * each run calling back into the watcher.
         */
        private static class PollRunnable implements Runnable
        {
            public PollRunnable(FlightServerWatcher owner)
            {
                m_owner = owner;
            }

            @Override
            public void run()
            {
                m_owner.poll();
            }

            private FlightServerWatcher m_owner;
        }

        public FlightServerWatcher(String url)
        {
            m_url = url;
        }

        /**
         * Stores the callbacks' targets, creates the reusable poll task and polls at once; later
         * polls are scheduled only from onPollDone, so polling runs as a chain of finished polls.
         */
        public void start2(HandoffProvider listener, GHandler handler, GJobQueue jobQueue)
        {
            m_listener = listener;
            m_handler = handler;
            m_jobQueue = jobQueue;

            m_pollTask = new PollRunnable(Helpers.wrapThis(this));

            poll();
        }

        protected void scheduleNext()
        {
            // Both checks keep a poll that finishes after stop from rescheduling, since stop
            // clears the handler and the poll task; otherwise the next poll is posted 10000 ms
            // later.
            if (m_handler != null && m_pollTask != null)
            {
                m_handler.postDelayed(m_pollTask, 10000L);
            }
        }

        public void stop()
        {
            // Cancels any pending poll before clearing references; afterwards poll, scheduleNext
            // and onFlightDetected do nothing because their targets are null.
            if (m_pollTask != null)
            {
                m_handler.cancel(m_pollTask);
                m_pollTask = null;
            }

            m_listener = null;
            m_handler = null;
            m_jobQueue = null;
        }


        //=====================================================================
        // LocationRequestCallbacks
        //=====================================================================

        @Override
        public void onFlightDetected(String flightId, GPrimitive profile, boolean handoffReady)
        {
            // Detection is forwarded to the owning provider only while the watcher is started.
            if (m_listener != null)
            {
                m_listener.onFlightDetected(flightId, profile, handoffReady);
            }
        }

        @Override
        public void onPollDone()
        {
            scheduleNext();
        }

        @Override
        public void locationChanged(GLocation location)
        {
        }


        //=====================================================================
        // Protected Methods
        //=====================================================================

        protected void poll()
        {
            // Queues one location request on the Wi-Fi session's queue, with this watcher
            // receiving its callbacks; after stop nothing is queued.
            if (m_jobQueue != null)
            {
                m_jobQueue.addJob(new LocationRequestJob(Helpers.wrapThis(this), m_url));
            }
        }


        //=====================================================================
        // Private Members
        //=====================================================================

        private HandoffProvider   m_listener;
        private GHandler            m_handler;
        private Runnable            m_pollTask;
        private GJobQueue           m_jobQueue;
        private String              m_url;
    }


    //=========================================================================
    // Initialization
    //=========================================================================

    public GogoHandoffProvider()
    {
        // These two config keys are read back by getSSID and as the endpoint handed to the watcher
        // and the polling location provider.
        m_config.put(Helpers.staticString("wifi_ssid"), HandoffConstants.GOGO_WIFI_SSID());
        m_config.put(Helpers.staticString("inflight_endpoint"), HandoffConstants.INFLIGHT_REST_ENDPOINT());
    }


    //=========================================================================
    // Private Methods
    //=========================================================================

    private boolean isWatchingServer()
    {
        return m_flightServerWatcher != null;
    }

    private void startHandoffSession()
    {
        // Only one detector runs at a time; a second call while one exists returns early.
        if (m_ticketDetector != null)
        {
            return;
        }

        Debug.log(1, "[GogoService.startHandoffSession]");

        m_ticketDetector = new TicketDetector(m_briroto, m_profile, HandoffConstants.GOGO_HANDOFF_PROVIDER(), HandoffConstants.GOGO_PROVIDER_ID());
        m_ticketDetector.start();
        m_briroto.addListener(m_ticketDetector);
    }

    private void maybeStartHandoff()
    {
        // Attachment, a handoff-ready profile and permission must all hold. This is called from
        // setProfile, allowHandoff, onFlightDetected and startProviderSession, so whichever of
        // them comes last starts the session.
        if (isEnabled() && isHandoffAvailable() && isHandoffAllowed())
        {
            startHandoffSession();
        }
    }

    private void startProviderSession()
    {
        // The saved provider doubles as the provider-session flag: it is set below and cleared in
        // stopProviderSession.
        if (m_originalLocationProvider != null)
        {
            return;
        }

        Debug.log(1, "[GogoService.startProviderSession]");

        // Stop polling for additional flights
        stopWatchingServer();

        // Replace the location provider with a polling provider
        GLocationManagerPrivate locationManager = (GLocationManagerPrivate)m_briroto.getLocationManager();
        // Filtering state and provider are saved so stopProviderSession can put them back.
        m_originalFilteringEnabled = locationManager.isFilteringEnabled();
        m_originalLocationProvider = locationManager.getLocationProvider();
        locationManager.setLocationProvider(new PollingLocationProvider(m_briroto.getHandler(), m_wifiSession, m_config.getString(Helpers.staticString("inflight_endpoint"))));

        // Switch the SMS send mode, remembering the original one
        m_originalSmsSendMode = m_briroto.getSmsSendMode();
        // Send mode 3 holds for the whole provider session; the mode saved above is restored when
        // the session stops.
        m_briroto.setSmsSendMode(3);

        // Register as the handoff provider
        GHandoffManagerPrivate handoffManager = (GHandoffManagerPrivate)m_briroto.getHandoffManager();
        handoffManager.setHandoffProvider(Helpers.wrapThis(this));
        maybeStartHandoff();
    }

    private void startWatchingServer()
    {
        if (m_flightServerWatcher == null)
        {
            Debug.log(1, "[GogoService.startWatchingServer]");

            m_flightServerWatcher = new FlightServerWatcher(m_config.getString(Helpers.staticString("inflight_endpoint")));
            // This provider is passed as the watcher's listener, so flight reports land in
            // onFlightDetected below; the Wi-Fi queue becomes the watcher's job queue.
            m_flightServerWatcher.start2(Helpers.wrapThis(this), m_briroto.getHandler(), m_wifiSession);
        }
    }

    private void startWifiSession()
    {
        if (m_wifiSession != null)
        {
            return;
        }

        Debug.log(1, "[GogoService.startWifiSession]");

        // The queue must exist before startWatchingServer runs, because the watcher is given
        // m_wifiSession as its job queue.
        m_wifiSession = new BackgroundJobQueue(m_briroto.getHandler());
        m_wifiSession.start(1);

        // Poll the flight server
        startWatchingServer();

        // Enable Wi-Fi pulling
        m_briroto.getWifiManager().getWifiProvider().enablePulling(true, 10000);
    }

    private void stopHandoffSession()
    {
        if (m_ticketDetector == null)
        {
            return;
        }

        Debug.log(1, "[GogoService.stopHandoffSession]");

        // Undoes startHandoffSession in reverse order: the detector stops receiving events before
        // it is stopped.
        m_briroto.removeListener(m_ticketDetector);
        m_ticketDetector.stop();
        m_ticketDetector = null;
    }

    private void stopProviderSession()
    {
        if (m_originalLocationProvider == null)
        {
            return;
        }

        Debug.log(1, "[GogoService.stopProviderSession]");

        // Restores what startProviderSession saved, then clears the saved provider, which re-arms
        // the guard of startProviderSession.
        GLocationManager locationManager = m_briroto.getLocationManager();
        locationManager.enableFiltering(m_originalFilteringEnabled);
        locationManager.setLocationProvider(m_originalLocationProvider);
        m_originalLocationProvider = null;

        m_briroto.setSmsSendMode(m_originalSmsSendMode);

        GHandoffManagerPrivate handoffManager = (GHandoffManagerPrivate)m_briroto.getHandoffManager();
        // Clearing the registration undoes setHandoffProvider from startProviderSession.
        handoffManager.setHandoffProvider(null);
    }

    private void stopWatchingServer()
    {
        if (m_flightServerWatcher != null)
        {
            Debug.log(1, "[GogoService.stopWatchingServer]");

            m_flightServerWatcher.stop();
            m_flightServerWatcher = null;
        }
    }

    private void stopWifiSession()
    {
        if (m_wifiSession == null)
        {
            return;
        }

        Debug.log(1, "[GogoService.stopWifiSession]");

        // Inner stages are stopped first, handoff, then provider, then watcher, while m_briroto is
        // still set, since each of them calls through it.
        stopHandoffSession();
        stopProviderSession();
        stopWatchingServer();

        // Disable Wi-Fi pulling
        m_briroto.getWifiManager().getWifiProvider().enablePulling(false, 10000);

        // After the queue stops, the reference is dropped so that a later startWifiSession builds
        // a new one.
        m_wifiSession.stop(StaticConfig.canAbortNetworkRequest());
        m_wifiSession = null;
    }


    //=========================================================================
    // HandoffProvider / WifiInfoSource
    //=========================================================================

    @Override
    public void attachBriroto(GBrirotoPrivate briroto)
    {
        // A second attach is ignored until reset clears m_briroto.
        if (m_briroto != null)
        {
            return;
        }

        Debug.log(1, "[GogoService.activate]");

        m_briroto = briroto;

        // Attaching is what starts the Wi-Fi session and, through it, server polling.
        startWifiSession();
    }

    @Override
    public void allowHandoff()
    {
        // Permission is one-way: nothing in this class sets it back to false, so it holds across
        // reset and a later attach.
        if (m_handoffAllowed)
        {
            return;
        }

        Debug.log(1, "[GogoService.allowHandoff]");

        m_handoffAllowed = true;
        maybeStartHandoff();
    }

    @Override
    public void reset()
    {
        if (m_briroto == null)
        {
            return;
        }

        Debug.log(1, "[GogoService.deactivate]");

        // The Wi-Fi session is torn down before m_briroto is cleared, because the stop steps use
        // it.
        stopWifiSession();

        m_briroto = null;
    }

    @Override
    public void deactivateProvider()
    {
    }

    @Override
    public void activateProvider()
    {
    }

    @Override
    public String getActionUri(int actionType)
    {
        // Without an attached instance there is no access token to pass, so null is returned.
        if (m_briroto == null)
        {
            return null;
        }

        return ActionUrls.build(actionType, m_flightId, m_profile, m_briroto.getServerPost().getAccessToken());
    }

    @Override
    public int getDisabledTicketFields()
    {
        return 10;
    }

    @Override
    public GPrimitive getConfig()
    {
        // Returns m_config itself, so a caller's changes are seen by getSSID and by later
        // sessions.
        return m_config;
    }

    @Override
    public String getProviderId()
    {
        return HandoffConstants.GOGO_PROVIDER_ID();
    }

    @Override
    public String getSSID()
    {
        return m_config.getString(Helpers.staticString("wifi_ssid"));
    }

    @Override
    public boolean isEnabled()
    {
        // True exactly between attachBriroto and reset.
        return (m_briroto != null);
    }

    @Override
    public boolean isForceable()
    {
        return false;
    }

    @Override
    public boolean isHandoffAllowed()
    {
        return m_handoffAllowed;
    }

    @Override
    public boolean isHandoffAvailable()
    {
        // The ready flag is set only by onFlightDetected, so setProfile alone makes handoff
        // available only after a flight was reported ready.
        return (m_profile != null && m_handoffReady);
    }

    @Override
    public void setActive(boolean active)
    {
        Debug.log(1, "[GogoService.setActive]");

        // Polling restarts only when active, attached and not already polling; setActive(false)
        // never stops anything.
        if (active && isEnabled() && !isWatchingServer())
        {
            startWatchingServer();
        }
    }

    @Override
    public void setProfile(GPrimitive profile)
    {
        // A new profile may complete the conditions checked by maybeStartHandoff.
        m_profile = profile;
        maybeStartHandoff();
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        Debug.log(1, "[GogoService.start]");
        // Only registers with the Wi-Fi manager. The work itself starts in attachBriroto.
        briroto.getWifiManager().add(Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        Debug.log(1, "[GogoService.stop]");
        // Stopping is the same as reset; the Wi-Fi manager registration made in start is left in
        // place.
        reset();
    }

    @Override
    public void onFlightDetected(String flightId, GPrimitive profile, boolean handoffReady)
    {
        // m_briroto is used without a null check; the watcher that calls here exists only while
        // attached, because reset stops it before clearing m_briroto.
        Debug.log(1, "[GogoService.flightDetected]");

        // Record the flight data
        m_flightId = flightId;
        m_profile = profile;
        m_handoffReady = handoffReady;

        // Start provider that will help us get updates
        stopWatchingServer();
        // A repeated flight report updates the recorded data, but the provider session's guard
        // keeps it from starting twice.
        startProviderSession();

        // Send an event through the handoff manager
        if (m_briroto.isActive())
        {
            m_briroto.getHandoffManager().eventsOccurred(m_briroto, 12, 2, Helpers.wrapThis(this));
        }

        // See if we already have permission to do a handoff
        maybeStartHandoff();
    }


    //=========================================================================
    // Private Members
    //=========================================================================

    private GBrirotoPrivate         m_briroto;
    /**
     * A non-null queue marks the Wi-Fi session as open; it is also the job queue for the watcher
     * and the polling provider.
     */
    private GJobQueue               m_wifiSession;
    private GTicketDetector         m_ticketDetector;
    private FlightServerWatcher     m_flightServerWatcher;
    private GPrimitive               m_config = CoreFactory.createPrimitive(2);
    private GPrimitive               m_profile;
    private GLocationProvider       m_originalLocationProvider;
    /**
     * These defaults are overwritten by startProviderSession before stopProviderSession ever
     * restores them.
     */
    private int                     m_originalSmsSendMode = 1;
    private boolean                 m_originalFilteringEnabled = true;
    /**
     * Set only from flight reports and read by isHandoffAvailable.
     */
    private boolean                 m_handoffReady = false;
    private boolean                 m_handoffAllowed = false;
    private String                  m_flightId;
}
