package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;

/**
 * Manages watchdog functionality for the queue.  This class listens for location
 * changes so that the job queue can retry all jobs as soon as possible.
 */
class JobQueueWatchdog implements GLocationListener
{
    public JobQueueWatchdog()
    {
    }

    /**
     * References are saved even when returning early. A location provider is created only while
     * the manager is started and not active.
     */
    public void start(GEnRouteManagerPrivate manager, GContextHolder context)
    {
        // Save off objects so we can properly forward location changes.
        _manager = manager;
        _contextHolder = context;

        // Create 'watchdog' location service directly.  Note that we disable
        // location updates if we are 'active'.
        if (_manager==null || !_manager.isStarted() || _manager.isActive())
        {
            return;
        }

        _locationProvider = CoreFactory.createLocationProvider(_contextHolder);
        _locationProvider.setLocationListener(Helpers.<JobQueueWatchdog>wrapThis(this));

        // Configure location profiles.
        GLocationProfileBuilder profile = CoreFactory.createLocationProfileBuilder(0);
        profile.setAutoPauseEnabled(false);
        profile.setSignificantLocationChangeMonitoringEnabled(true);
        _locationProvider.applyProfile(profile.getLocationProfile());

        _locationProvider.start();
    }

    public void stop()
    {
        _manager = null;

        if (_locationProvider != null)
        {
            // The provider is stopped, detached and dropped, so a later stop() skips this block.
            _locationProvider.stop();
            _locationProvider.setLocationListener(null);
            _locationProvider = null;
        }

        _contextHolder = null;
    }

    // From GLocationListener
    @Override
    public void locationChanged(GLocation location)
    {
        // Don't forward if we are not started or are actively sharing.
        if (_manager==null || !_manager.isStarted() || _manager.isActive())
        {
            return;
        }

        // Tell job queue we need to immediately retry all jobs.
        _manager.getRequestManager().getJobQueue().retryAll(false);
    }

    // From GLocationListener
    @Override
    public void locationAccuracyAuthChanged(){}

    // From GLocationListener
    @Override
    public void stateChanged(int state){}

    private GEnRouteManagerPrivate _manager;
    private GContextHolder _contextHolder;
    private GLocationProvider _locationProvider;
}
