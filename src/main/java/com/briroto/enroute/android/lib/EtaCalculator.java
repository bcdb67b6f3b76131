package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDirections;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GRoutingRateCalculator;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GDirectionsManagerPrivate;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

import java.util.Enumeration;

/**
 * Keeps a session's task ETAs current. It fetches travel time for each leg from the active task
 * onward, caches it per task, chains later ETAs from the active one, and refreshes the active leg
 * on a timer.
 */
class EtaCalculator implements GEventListener
{
    public EtaCalculator(final GSession session)
    {
        _session = session;
        _tasks = (GVector<GTask>)session.getTasks();
        _taskLengths = new GHashtable<GTask, Long>();
        _directionRequests = new GHashtable<GDirections, GTask>();
        _waitingForLocation = false;
        _activeIndex = INDEX_UNKNOWN;
        // -1 marks the active ETA as not yet known.
        _lastActiveEta = -1;
        _stopoverTime = STOPOVER_TIME;
        _etaQueryPeriod = DEFAULT_QUERY_PERIOD;
    }

    public void start(final GEnRouteManager enRouteManager)
    {
        _enRouteManager = (GEnRouteManagerPrivate)enRouteManager;
        _briroto = _enRouteManager.getBriroto();
        _handler = LibFactory.createHandler();

        // Listen to changes in the session tasks.
        _taskManagerListener = new TaskManagerListener(Helpers.wrapThis(this));
        _enRouteManager.getTaskManager().addListener(_taskManagerListener);
        _sessionManagerListener = new SessionManagerListener(Helpers.wrapThis(this));
        _enRouteManager.getSessionManager().addListener(_sessionManagerListener);

        // Read the configuration of the organization.
        final GOrganization org = _enRouteManager.getOrganization();
        if (org != null)
        {
            final GOrgConfig orgConfig = org.getConfig();
            // Org settings replace the constructor defaults. Without an organization the
            // six-minute stop and one-minute query period stay.
            _etaQueryPeriod = orgConfig.getEtaQueryPeriod();
            _stopoverTime = orgConfig.getStopDuration();

            // Check to see where the session return trip goes.
            if (orgConfig.isSessionReturnTripEnabled())
            {
                // If the return trip comes back to the base, then the return task is the last task in the task list.
                final GArray<GTask> tasks = _session.getTasks();
                if (tasks != null && tasks.length() > 1)
                {
                    // With the return trip enabled, the last task in the session is the return
                    // leg. A list of one task or fewer leaves _returnTask null.
                    _returnTask = tasks.at(tasks.length() - 1);
                }
            }
            else
            {
                // Otherwise the return trip goes to the organization's base location.
                final GPlace baseLocation = org.getBaseLocation();
                // Without a base location there is no return task, and getEtaToBase returns -1.
                if (baseLocation != null)
                {
                    // Create a fake task with just the information needed to calculate the ETAs.
                    GPrimitive taskData = CoreFactory.createPrimitive(2);
                    GPrimitive dest = CoreFactory.createPrimitive(2);
                    dest.put(H.str("lat"), baseLocation.getLatitude());
                    dest.put(H.str("lng"), baseLocation.getLongitude());
                    dest.put(H.str("name"), baseLocation.getName());
                    taskData.put(H.str("destination"), dest);
                    _returnTask = new Task(taskData);
                }
            }
        }
    }

    public void stop()
    {
        // The timer must be cancelled while _handler is still set, and requests must be detached
        // before their table is cleared.
        cancelActiveTaskTimer();
        abortCallbacks();
        if (_waitingForLocation)
        {
            _waitingForLocation = false;
            _enRouteManager.getBriroto().removeListener(Helpers.wrapThis(this));
        }
        _enRouteManager.getTaskManager().removeListener(_taskManagerListener);
        _taskManagerListener = null;
        _enRouteManager.getSessionManager().removeListener(_sessionManagerListener);
        _sessionManagerListener = null;
        _timer = null;
        _handler = null;
        _tasks = null;
        _taskLengths.clear();
        _taskLengths = null;
        _directionRequests.clear();
        _directionRequests = null;
        _returnTask = null;
        _activeTask = null;
        _session = null;
        _enRouteManager = null;
        _briroto = null;
    }

    public void ticketsChanged()
    {
        final long lastActiveEta = _lastActiveEta;
        // Only a positive saved active ETA is reused. A value of 0 or -1 triggers a fresh active
        // query, which may still be answered from the cache.
        if (lastActiveEta > 0)
        {
            // Already calculated ETA to first stop, so just use that along with
            // the other saved lengths to calculate the rest.
            recalculateLaterEtas(lastActiveEta);
        }
        else
        {
            // Force a refresh of the ETAs from the active task forward.
            queryActiveTaskEta(false);
        }
    }

    public void setActiveTaskIndex(final int index)
    {
        // INDEX_AUTO and any index at or past the end of the list stop all ETA work.
        // INDEX_RETURN_TRIP (-1) passes the bound check.
        if (index != INDEX_AUTO && index < _tasks.length())
        {
            // Repeating the current index returns before any leg is requeried or the timer is
            // restarted.
            if (_activeIndex == index)
            {
                return;
            }

            // Found an active task, so calculate the service time for that task and
            // all remaining tasks.
            _activeIndex = index;

            // Always refresh 1st ETA.
            _lastActiveEta = -1;

            // The return trip queues no request here. Its first query comes from the timer, which
            // doesn't force a request.
            if (index == INDEX_RETURN_TRIP)
            {
                if (_returnTask == null)
                {
                    // With no return task there is nothing to time, so the timer and pending
                    // requests are dropped and _activeIndex is left at -1.
                    cancelActiveTaskTimer();
                    abortCallbacks();
                    return;
                }
                _activeTask = _returnTask;
            }
            else
            {
                _activeTask = _tasks.at(index);
                GPlace from = null;
                final int length = _tasks.length();
                // Every remaining leg is queried with force set, which bypasses the cache. Each
                // leg starts where the previous ticketed task ends.
                for (int i = _activeIndex; i < length; i++)
                {
                    final GTask task = _tasks.at(i);

                    // Each leg starts at the previous destination, or at the user's location.
                    GLatLng origin;
                    if (from == null)
                    {
                        origin = _enRouteManager.getBriroto().getUserManager().getSelf().getLocation();
                        // Without a fix the first leg is skipped and a listener waits for one.
                        // Later legs still go out from the earlier destinations.
                        if (origin == null)
                        {
                            waitForLocation();
                        }
                    }
                    else
                    {
                        origin = from;
                    }

                    final GOperation operation = task.getOperation();
                    // Tasks without an operation or ticket get no leg, and the next leg still
                    // starts at the last ticketed destination.
                    if (operation != null)
                    {
                        final GTicket ticket = operation.getTicket();
                        if (ticket != null)
                        {
                            from = ticket.getDestination();
                            queryEta(task, origin, from, true);
                        }
                    }
                }

                // Always queue up the return trip directions request as well. NOTE: '_returnTask' is only used for
                // calculating ETAs for the return trip, it isn't actually a task in the Task list.
                if (!isSessionReturnTripEnabled() && _returnTask != null)
                {
                    final GOperation operation = _returnTask.getOperation();
                    if (operation != null)
                    {
                        final GTicket ticket = operation.getTicket();
                        if (ticket != null)
                        {
                            // The base leg starts at the last ticketed destination. If no task had
                            // a ticket, from is null and queryEta drops the leg.
                            queryEta(_returnTask, from, ticket.getDestination(), true);
                        }
                    }
                }
            }

            // Now we want to start a timer to recalculate this ETA periodically.
            startActiveTaskTimer();
        }
        else
        {
            // Nothing running now.
            cancelActiveTaskTimer();

            // To be safe, remove any directions that may be running, but empty
            // out the task lengths table as well so we don't waste space on things we won't need.
            abortCallbacks();
            // Cached leg lengths are discarded as well, so a later activation refetches every leg.
            _taskLengths.clear();
            _activeIndex = INDEX_UNKNOWN;
        }
    }

    public long getEtaToBase()
    {
        // Returns -1 when there is no return task, or when neither its operation nor the task
        // itself has a ticket. The operation's ticket wins when both exist.
        if (_returnTask == null)
        {
            return -1;
        }
        else if (_returnTask.getOperation() != null &&
                 _returnTask.getOperation().getTicket() != null)
        {
            return _returnTask.getOperation().getTicket().getEta();
        }
        else if (_returnTask.getTicket() != null)
        {
            return _returnTask.getTicket().getEta();
        }
        return -1;
    }

    private void queryActiveTaskEta(final boolean force)
    {
        // Measures from the user's current location to the active ticket's destination. Any
        // missing piece skips the query silently until the next timer tick.
        final GBriroto briroto = _enRouteManager.getBriroto();
        if (briroto == null)
        {
            return;
        }

        final GLatLng from = briroto.getUserManager().getSelf().getLocation();
        if (from == null)
        {
            return;
        }

        final GTask task = _activeTask;
        if (task == null)
        {
            return;
        }
        final GOperation operation = task.getOperation();
        if (operation == null)
        {
            return;
        }

        final GTicket ticket = operation.getTicket();
        if (ticket == null)
        {
            return;
        }

        final GLatLng to = ticket.getDestination();
        queryEta(task, from, to, force);
    }

    private void queryEta(final GTask task, final GLatLng from, final GLatLng to, final boolean force)
    {
        if (task == null || from == null || to == null)
        {
            return;
        }

        // A new directions request is skipped only when not forced, the user has moved less than
        // the ticket's routing distance filter, and a positive length is cached for the task. The
        // cached value is then reported synchronously as if it had just been fetched.
        boolean makeRequest = true;

        // First check if we have a cached ETA.
        if (!force && _lastLocation != null)
        {
            // Check distance delta against min distance that user can move
            // before requiring another directions request.
            final float dist = _lastLocation.distanceTo(from);
            final GOperation operation = task.getOperation();
            if (operation != null)
            {
                final GTicket ticket = operation.getTicket();
                if (ticket != null)
                {
                    final GRoutingRateCalculator calculator =
                            _briroto.getRoutingRateCalculator();
                    final float filter =
                            calculator.getRoutingDistanceFilterForTicket(ticket);
                    if (dist < filter)
                    {
                        // Distance delta isn't enough.
                        // Check if we have a cached ETA for this task
                        final Long eta = _taskLengths.get(task);
                        if (eta != null && eta > 0)
                        {
                            directionsFetched(task, eta, null);
                            makeRequest = false;
                        }
                    }
                }
            }
        }

        // If we don't have a cached eta or have exceeded the distance threshold,
        // we need to make a request to get an eta with the latest data.
        if (makeRequest)
        {
            // _lastLocation is set only when a request goes out, so the distance filter is
            // measured from the origin of the last request, not from the last check.
            _lastLocation = CoreFactory.createLocation(from.getLatitude(), from.getLongitude());
            final GDirectionsManagerPrivate manager =
                    (GDirectionsManagerPrivate)_briroto.getDirectionsManager();
            final GDirections directions =
                    manager.queryDirections(from, to, 0, null);
            if (directions != null)
            {
                directions.addListener(Helpers.wrapThis(this));
                // Remembering the task for each request lets eventsOccurred ignore directions
                // issued elsewhere and lets abortCallbacks detach from every pending request.
                _directionRequests.put(directions, task);
            }
        }
    }

    private void directionsFetched(final GTask task, final long eta, final GTrack track)
    {
        // Store the travel time for this task and update the ETAs.
        long etaAdj = eta;
        // Negative travel times are stored and reported as 0.
        if (etaAdj < 0)
        {
            etaAdj = 0;
        }
        _taskLengths.put(task, etaAdj);

        // A leg fetched for a later task only refreshes ETAs once the active ETA is known;
        // _lastActiveEta stays -1 until then.
        if (task != _activeTask)
        {
            // If we calculated the ETA for a future task, then we need to make
            // sure to recalculate the later ETAs.
            final long lastActiveEta = _lastActiveEta;
            if (lastActiveEta >= 0)
            {
                recalculateLaterEtas(lastActiveEta);
            }
        }
        else
        {
            // An Active Task ETA was calculated.
            activeEtaCalculated(etaAdj, track);
        }
    }

    private void activeEtaCalculated(final long eta, final GTrack track)
    {
        // Because ETAs are calculated asynchronously, it's possible that the active
        // task has changed while the active task ETAs were being calculated.
        if (_activeIndex >= _tasks.length()) {
            // An index past the end of the list drops the result. INDEX_RETURN_TRIP is negative
            // and still passes.
            return;
        }

        // Remember the active ETA so later ETAs can be recalculated from it.
        _lastActiveEta = eta;
        updateTaskEta(_activeTask, eta, track);

        // Recalculate the remaining ETAs based off the service time of this
        // task.
        recalculateLaterEtas(eta);

        // Notify listeners that there are updated ETAs for the route.
        final GSessionManagerPrivate sessionManager =
                (GSessionManagerPrivate)_enRouteManager.getSessionManager();
        // Listeners are notified only after the active ETA and every later ETA that can be chained
        // have been written.
        sessionManager.sessionActiveTaskRouteUpdated(_session);
    }

    private void recalculateLaterEtas(final long activeEta)
    {
        // For each subsequent task, the new ETA is equal to the previous stop's
        // ETA + the stopover duration + the new time between stops.
        long eta = activeEta;
        final int length = _tasks.length();
        for (int i = _activeIndex + 1; _activeIndex >= 0 && i < length; i++)
        {
            final GTask task = _tasks.at(i);
            final Long timeDelta = _taskLengths.get(task);
            // A task whose leg hasn't been fetched yet ends the chain, since every later ETA
            // builds on it. Those tasks keep their old ETA until the leg arrives.
            if (timeDelta == null)
            {
                // Cannot recalculate this and any subsequent eta.
                break;
            }

            // Each later stop adds the stop duration and its own leg to the previous stop's ETA.
            // With values in ms like _stopoverTime, an active ETA of 600000 and a leg of 300000
            // give 600000 + 360000 + 300000 = 1260000 for the next stop.
            eta = eta + _stopoverTime + timeDelta;
            updateTaskEta(task, eta, null);
        }

        // Always add the return-trip ETA, if calculated. NOTE: '_returnTask' is only used for calculating ETAs
        // for the return trip, it isn't actually a task in the Task list.
        if (!isSessionReturnTripEnabled() &&
            _returnTask != null && _activeTask != _returnTask)
        {
            final Long timeDelta = _taskLengths.get(_returnTask);
            if (timeDelta != null)
            {
                // The return leg is chained onto the last ETA reached by the loop above, so a
                // break there makes it count from an earlier stop.
                final long returnEta = eta + _stopoverTime + timeDelta;
                updateTaskEta(_returnTask, returnEta, null);
            }
        }
    }

    private void updateTaskEta(final GTask task, final long eta, final GTrack track)
    {
        // In base-trip mode the return leg only updates its ticket. Every other ticket update is
        // posted to the server right away.
        if (!isSessionReturnTripEnabled() &&
            task == _returnTask && _session != null)
        {
            // The return to base task is updated without posting the update right away.
            GOperation operation = task.getOperation();
            final GTicket ticket = operation != null ? operation.getTicket() : null;
            if (ticket != null)
            {
                if (track == null)
                {
                    ticket.updateEta(eta);
                }
                else
                {
                    GTicketPrivate.class.cast(ticket).updateEta(1,
                                                                _briroto.getTime(),
                                                                eta,
                                                                1,
                                                                track);
                }
            }
            return;
        }

        // All update ETA events should initiate an update to the server.
        final GOperation operation = task.getOperation();
        final GTicket ticket = operation != null ? operation.getTicket() : null;
        if (ticket == null)
        {
            return;
        }

        if (track == null)
        {
            ticket.updateEta(eta);
        }
        else
        {
            GTicketPrivate.class.cast(ticket).updateEta(1,
                    _briroto.getTime(),
                    eta,
                    1,
                    track);
        }

        // Send the data to the server right away.
        final GBrirotoPrivate brirotoPriv = (GBrirotoPrivate)_enRouteManager.getBriroto();
        brirotoPriv.getServerPost().doPost();
    }

    private boolean isSessionReturnTripEnabled()
    {
        final GOrganization org = _enRouteManager.getOrganization();
        return org != null && org.getConfig().isSessionReturnTripEnabled();
    }

    private void abortCallbacks()
    {
        final Enumeration<GDirections> e = _directionRequests.keys();
        while (e.hasMoreElements())
        {
            final GDirections directions = e.nextElement();
            directions.removeListener(Helpers.wrapThis(this));
        }
        _directionRequests.clear();
    }

    private void startActiveTaskTimer()
    {
        // Cancelling first keeps at most one timer posted.
        cancelActiveTaskTimer();
        _timer = new DirectionsTimer(Helpers.wrapThis(this));
        scheduleActiveTaskTimer();
    }

    private void scheduleActiveTaskTimer()
    {
        if (_handler != null)
        {
            final long interval = getUpdateInterval();
            // An interval of 0 or less, which comes from having no Briroto or no routing
            // calculator, leaves the timer unposted. This ends the periodic refresh until it is
            // restarted.
            if (interval > 0)
            {
                _handler.postDelayed(_timer, interval);
            }
        }
    }

    private void cancelActiveTaskTimer()
    {
        if (_timer != null)
        {
            _handler.cancel(_timer);
            _timer = null;
        }
    }

    private void activeTaskTimerFired()
    {
        // Means that our directions have probably expired, schedule next query
        // and fire off a new one.
        scheduleActiveTaskTimer();
        // The next tick was booked first, so the period holds even when this query returns early.
        queryActiveTaskEta(false);
    }

    private long getUpdateInterval()
    {
        if (_briroto == null)
        {
            return -1;
        }

        final GTask task = _activeTask;
        if (task == null || task.getOperation() == null ||
            task.getOperation().getTicket() == null)
        {
            return _etaQueryPeriod; // Best we can do to guess realistic value here.
        }

        final GRoutingRateCalculator calculator =
                _briroto.getRoutingRateCalculator();
        if (calculator == null)
        {
            return -1;
        }

        // Otherwise the routing calculator's rate for the active ticket sets the period.
        return calculator.getRoutingRateForTicket(
                task.getOperation().getTicket());
    }

    private void waitForLocation()
    {
        // The flag keeps the Briroto listener from being added twice while waiting.
        if (!_waitingForLocation)
        {
            _waitingForLocation = true;
            final GBriroto briroto = _enRouteManager.getBriroto();
            briroto.addListener(Helpers.wrapThis(this));
        }
    }

    private void locationAcquired()
    {
        // A fix can arrive after stop() has cleared the manager, and the event is then ignored.
        if (_enRouteManager == null)
        {
            return;
        }

        // Stop waiting for a fix.
        _waitingForLocation = false;

        // Reset the timer to account for new routing rates.
        cancelActiveTaskTimer();

        // Fire off and restart the timer from now.
        queryActiveTaskEta(true);
        startActiveTaskTimer();

        // Stop listening.
        final GBriroto briroto = _enRouteManager.getBriroto();
        briroto.removeListener(Helpers.wrapThis(this));
    }

    private void operationTicketChanged(final GOperation operation, final GTicket ticket)
    {
        // First, check the event has to do with one of the managed tasks.
        final GTask task = _enRouteManager.getTaskManagerPrivate().findTaskById(
                operation.getTaskId());
        // Ticket changes for tasks unknown to the task manager, or outside this session, are
        // ignored.
        if (task == null)
        {
            return;
        }

        // Ensure that we update the ETA for this new ticket.
        if (_tasks.contains(task))
        {
            ticketsChanged();
        }
    }

    private void sessionActiveTaskChanged(final GSession session, final GTask activeTask)
    {
        if (session == _session)
        {
            // The index is read from the session; the task passed with the event is not used.
            setActiveTaskIndex(_session.getActiveTaskIndex());
        }
    }

    /************************************
     * GEventListener interface method *
     ************************************/
    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventDetail, Object extra)
    {
        if (1 == eventType)
        {
            if ((eventDetail & 0x100) != 0)
            {
                locationAcquired();
            }
        }
        else if (19 == eventType)
        {
            if ((eventDetail & 3) != 0)
            {
                // Remove ourselves as a listener and let the
                // directions manager clean up the object.
                final GDirections directions = (GDirections)extra;
                // The listener is removed from every finished directions object, including ones
                // this class didn't request.
                directions.removeListener(Helpers.wrapThis(this));

                // If we have no task for this directions object then
                // someone else issued this request and we can safely ignore
                // it - the directions manager will clean everything up.
                final GTask task = _directionRequests.get(directions);
                if (task != null)
                {
                    // Found a request from this route calculator.
                    directionsFetched(task, directions.getEta(), directions.getTrack());
                    // The entry is removed only after the result has been applied.
                    _directionRequests.remove(directions);
                }
            }
        }
    }

    private void setEnabled(boolean enabled)
    {
    }

    // Event listeners.
    private static class TaskManagerListener implements GListener
    {
        public TaskManagerListener(final EtaCalculator etaCalculator)
        {
            _etaCalculator = etaCalculator;
        }

        // GListener method.
        @Override
        public void eventsOccurred(GSource briroto, int events, int listenerId, Object extra1, Object extra2)
        {
            if (2 == events)
            {
                if ((listenerId & 0x40) != 0)
                {
                    final GOperation operation = (GOperation)extra1;
                    final GTicket ticket = (GTicket)extra2;
                    _etaCalculator.operationTicketChanged(operation, ticket);
                }
            }
        }

        // Member variables.
        private EtaCalculator _etaCalculator;
    }

    private class SessionManagerListener implements GListener
    {
        // Constructor.
        public SessionManagerListener(final EtaCalculator etaCalculator)
        {
            _etaCalculator = etaCalculator;
        }

        // GListener method.
        @Override
        public void eventsOccurred(GSource briroto, int events, int listenerId, Object extra1, Object extra2)
        {
            if (4 == events)
            {
                if ((listenerId & 0x20) != 0)
                {
                    final GSession session = (GSession)extra1;
                    final GTask task = (GTask)extra2;
                    _etaCalculator.sessionActiveTaskChanged(session, task);
                }
            }
        }

        // Member variables.
        private EtaCalculator _etaCalculator;
    }

    private static class DirectionsTimer implements Runnable
    {
        public DirectionsTimer(final EtaCalculator etaCalculator)
        {
            _etaCalculator = etaCalculator;
        }

        // Runnable implementation.
        @Override
        public void run()
        {
            _etaCalculator.activeTaskTimerFired();
        }

        private EtaCalculator _etaCalculator;
    }

    // Constants.
    private static final long STOPOVER_TIME = 6L * 60L * 1000L; // (ms)
    /**
     * STOPOVER_TIME is 6 × 60 × 1000 = 360000 ms, six minutes, and this is 60000 ms, one minute.
     * start() replaces both from the org config.
     */
    private static final long DEFAULT_QUERY_PERIOD = 60000L;    // (ms)

    public static final int INDEX_AUTO = -2;
    public static final int INDEX_RETURN_TRIP = -1;
    private static final int INDEX_UNKNOWN = -2;

    // Member variables.
    private GEnRouteManagerPrivate _enRouteManager;
    private GBriroto _briroto;
    private GHandler _handler;
    private GSession _session;
    private GListener _taskManagerListener;
    private GListener _sessionManagerListener;
    private GVector<GTask> _tasks;
    private GTask _returnTask;
    private GTask _activeTask;
    private int _activeIndex;
    private long _etaQueryPeriod;
    private long _lastActiveEta;
    private long _stopoverTime;
    private GLocation _lastLocation;
    /**
     * Travel time of the leg ending at each task, never negative.
     */
    private GHashtable<GTask, Long> _taskLengths;
    /**
     * Pending directions requests from this class, mapped to the task whose leg they measure.
     */
    private GHashtable<GDirections, GTask> _directionRequests;
    private Runnable _timer;
    private boolean _enabled;
    private boolean _waitingForLocation;
}
