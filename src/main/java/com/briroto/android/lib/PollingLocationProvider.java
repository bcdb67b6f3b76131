/*
 * Supplies locations by polling: each request is a LocationRequestJob on the job queue, and each
 * callback reporting a location or a finished poll posts the next request on the handler after a
 * delay of 10000. start must run first, since it creates the poll runnable that scheduling and the
 * callback staleness check both use. stop cancels and clears that runnable, so callbacks created
 * earlier are dropped. Each location after the first gets a bearing from the previous one before
 * reaching the listener.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PollingLocationProvider implements GLocationProvider
{
    public PollingLocationProvider(GHandler handler, GJobQueue jobQueue, String authority)
    {
        m_handler = handler;
        m_jobQueue = jobQueue;
        m_authority = authority;
        m_started = false;
        // Starting at 1 means the first setState with 3 or 4 is always reported.
        m_locState = 1;
    }

    @Override
    public GLocation getLastKnownLocation()
    {
        return m_lastLocation;
    }

    @Override
    public boolean isLocationServicesEnabled()
    {
        return true;
    }

    @Override
    public int getLocationAccuracyAuth()
    {
        return 0;
    }

    @Override
    public boolean isStarted()
    {
        return m_started;
    }

    @Override
    public void setLocationListener(GLocationListener listener)
    {
        m_listener = listener;
    }

    @Override
    public int getLocationPermission()
    {
        return 3;
    }

    @Override
    public void start()
    {
        // A repeated start is a no-op, so no second runnable or request is created.
        if (m_started) return;

        m_started = true;
        // Created before the first request because the LocationCallbacks built in requestLocation
        // captures this runnable as its identity.
        m_pollRunnable = new PollRunnable(Helpers.wrapThis(this));

        // Request a location right away
        requestLocation();
    }

    @Override
    public void stop()
    {
        if (!m_started) return;

        m_started = false;

        if (m_pollRunnable != null)
        {
            // A request already in the job queue can still finish. Its callbacks then see
            // that the runnable has changed and schedule nothing.
            m_handler.cancel(m_pollRunnable);
            // A later start builds a new runnable, so callbacks from before the stop stay stale
            // even after a restart.
            m_pollRunnable = null;
        }
    }

    @Override
    public void applyProfile(GLocationProfile profile)
    {
        // Not used
    }

    protected void requestLocation()
    {
        // Each call queues a new job whose callbacks capture the runnable current at this moment.
        m_jobQueue.addJob(new LocationRequestJob(new LocationCallbacks(Helpers.wrapThis(this)), m_authority));
    }

    protected void schedulePoll()
    {
        // The posted runnable calls requestLocation, closing the loop request, callback, delayed
        // post, request.
        m_handler.postDelayed(m_pollRunnable, 10000);
    }

    protected void onPollDone()
    {
        if (!m_started)
        {
            // Kill runnable
            m_pollRunnable = null;
            return;
        }

        // Report a state of not updating 
        setState(4);

        // Schedule a poll
        schedulePoll();
    }

    protected void locationChanged(GLocation location)
    {
        // Check if we're stopped
        if (!m_started)
        {
            // Kill runnable
            m_pollRunnable = null;
            return;
        }

        // Notify listener
        if (m_listener != null)
        {
            // Reached only with a listener set, so without one m_lastLocation never changes. On
            // the first location no bearing or state is set; on the second, state 3 is reported
            // and the bearing runs from the first point to the second. The location must implement
            // GLocationPrivate for the cast.
            if (null != m_lastLocation)
            {
                // Report a state of updating
                setState(3);

                // Derive the bearing from the previous location
                float bearing = (float)Location.bearing(
                        m_lastLocation.getLatitude(),
                        m_lastLocation.getLongitude(), 
                        location.getLatitude(),
                        location.getLongitude());
                ((GLocationPrivate)location).setBearing(bearing);
            }

            // Save last location
            m_lastLocation = location;

            m_listener.locationChanged(location);
        }

        // Schedule a poll
        schedulePoll();
    }

    private void setState(int newState)
    {
        // Repeated values are dropped, so the listener sees only transitions.
        if (newState != m_locState)
        {
            m_locState = newState;

            // Notify listener
            if (m_listener != null)
            {
                m_listener.stateChanged(m_locState);
            }
        }
    }

    private static class PollRunnable implements Runnable
    {
        public PollRunnable(PollingLocationProvider parent)
        {
            m_parent = parent;
        }

        @Override
        public void run()
        {
            m_parent.requestLocation();
        }

        private PollingLocationProvider m_parent;
    }

    private static class LocationCallbacks implements LocationRequestJob.LocationRequestCallbacks
    {
        public LocationCallbacks(PollingLocationProvider parent)
        {
            m_parent = parent;
            // Captured at construction and compared by identity in both callbacks.
            m_runnable = parent.m_pollRunnable;
        }

        @Override
        public void locationChanged(GLocation location)
        {
            if (m_runnable != m_parent.m_pollRunnable) return;
            m_parent.locationChanged(location);
        }

        @Override
        public void onPollDone()
        {
            if (m_runnable != m_parent.m_pollRunnable) return;
            m_parent.onPollDone();
        }

        @Override
        public void providerConfigured(String provider, GPrimitive config, boolean locationProviderOverride)
        {
            // Nothing to do
        }

        private PollingLocationProvider m_parent;
        private Runnable m_runnable;
    }

    private GHandler m_handler;
    private GJobQueue m_jobQueue;
    private GLocationListener m_listener;
    private String m_authority;
    private Runnable m_pollRunnable;
    private GLocation m_lastLocation;
    private boolean m_started;
    private int m_locState;
}
