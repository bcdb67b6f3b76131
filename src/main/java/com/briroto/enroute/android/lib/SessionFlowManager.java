/*
 * Drives one session through its trip by watching geofence and departure triggers and task events,
 * and turning them into server calls. start() registers listeners on the task manager and the
 * triggers manager, builds triggers for the session's current state and picks the active task.
 * stop() undoes this and drops the shared references, after which callbacks that check the manager
 * do nothing. A fired trigger is matched by name to a handler, which sends a call through the
 * request manager, and that call's listener then refreshes sessions or reports a failure through
 * the session manager. Task phase, ticket and metadata events rebuild the triggers and move the
 * active task forward.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDepartureTrigger;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

/**
 * SessionFlowManager governs the flow of data about an active Session.
 */
class SessionFlowManager implements GSessionFlowManager {

    /**
     * Leaves the session null, so getActiveTask returns null until a session is set.
     */
    protected SessionFlowManager() {}

    public SessionFlowManager(GSession session) {
        _session = session;
    }

    @Override
    public GTask getActiveTask() {
        // Reads the field once into a local so the null check and the lookup use the same session.
        GSession session = _session;
        if (session != null) {
            // The index is the one stored by the last updateActiveTask; it is not recomputed here.
            int cur = getActiveTaskIndex();
            GArray<GTask> tasks = session.getTasks();
            return tasks.at(cur);
        }

        return null;
    }

    @Override
    public int getActiveTaskIndex() {
        return _activeTaskIndex;
    }

    @Override
    public long getEtaToBase() {
        // Returns -1 when routing is disabled in the organization config or after stop(), because
        // the calculator exists only between those points.
        return (_etaCalculator == null) ? -1 : _etaCalculator.getEtaToBase();
    }

    @Override
    public boolean start(GEnRouteManager manager) {
        // Order matters: the handler, trigger list and pending table must exist before
        // initializeTriggers and updateActiveTask run. The departure profile is read before
        // triggers are built because departure triggers copy it into their metadata.
        _enRouteManager = (GEnRouteManagerPrivate) manager;
        _taskManager = (GTaskManagerPrivate) _enRouteManager.getTaskManager();
        _taskManagerListener = new TaskManagerListener(Helpers.wrapThis(this));
        _taskManager.addListener(_taskManagerListener);
        _handler = LibFactory.createHandler();
        _activeTriggers = new GVector<>();
        _pendingDepartureTaskIds = new GHashtable<>();
        _triggersManager = _enRouteManager.getBriroto().getTriggersManager();
        _triggerListener = new TriggerListener(Helpers.wrapThis(this));
        _triggersManager.addListener(_triggerListener);

        _orgConfig = _enRouteManager.getOrganization().getConfig();
        if (_orgConfig.isRoutingEnabled()) {
            // The ETA calculator is created only when routing is enabled, which is why
            // getEtaToBase can return -1.
            _etaCalculator = new EtaCalculator(_session);
            _etaCalculator.start(_enRouteManager);
        }

        _departureProfile = _orgConfig.getCompleteAfterDepartureProfile();
        initializeTriggers();

        // _activeTaskIndex starts at -2 and a computed index is never negative, so this first call
        // always reports an active task change to the session manager.
        updateActiveTask();
        return true;
    }

    @Override
    public void stop() {
        // The timer is cancelled while _handler is still set, since cancelling goes through the
        // handler.
        cancelBaseLocationArrivedTimer();

        if (_etaCalculator != null) {
            _etaCalculator.stop();
            _etaCalculator = null;
        }

        if (_taskManager != null) {
            // Removing the listener first stops task events from reaching this object while its
            // fields are being cleared.
            _taskManager.removeListener(_taskManagerListener);
            _taskManager = null;
        }

        _taskManagerListener = null;
        _timer = null;
        _handler = null;
        // Unregisters every trigger this object added before its references are dropped.
        clearAllTriggers();
        if (_pendingDepartureTaskIds != null) {
            _pendingDepartureTaskIds.clear();
            _pendingDepartureTaskIds = null;
        }
        _triggersManager.removeListener(_triggerListener);
        _triggerListener = null;
        // After this, callbacks from calls still in flight see a null manager and return without
        // acting.
        _session = null;
        _enRouteManager = null;
    }

    /**
     * Builds triggers for the session's current state. Nothing is built without a base location or
     * when session geofences are off. State 1 gets a departure trigger at the base, but only if
     * this is the next session. State 3 gets a geofence at the base and, if enabled in the config,
     * one trigger for each open task destination.
     */
    private void initializeTriggers() {
        GPlace baseLocation = _enRouteManager.getOrganization().getBaseLocation();
        if (baseLocation == null) {
            return;
        }

        boolean sessionGeofencesEnabled = _enRouteManager.areSessionsGeofencesEnabled();
        if (!sessionGeofencesEnabled) {
            return;
        }

        GArray<GTask> tasks;
        GPlace destination;
        String phase;

        if ((_session.getState() == 1) && isNextSession()) {
            String triggerName = createTriggername(_session.getId(), StringLookup.str("base_location_left"));
            createAndAddDepartureTrigger(triggerName, baseLocation, 2);
        } else if (_session.getState() == 3) {
            String triggerName = createTriggername(_session.getId(), StringLookup.str("base_location_arrived"));
            createAndAddGeoTrigger(triggerName, baseLocation, 1);

            // The base geofence stays registered even when per-task geofences are off in the
            // config.
            if (!_orgConfig.isSessionGeofenceEnabled()) {
                return;
            }

            tasks = _session.getTasks();
            int tasksNumber = tasks.length();
            // A value of 0 means a return trip is enabled. For example, with 3 tasks and a return
            // trip, the loop handles tasks 0 and 1 and skips task 2.
            int returnTripDisabled = true == _orgConfig.isSessionReturnTripEnabled() ? 0 : 1;
            for (int i = 0; i < tasksNumber; ++i) {
                GTask task = tasks.at(i);

                // With a return trip, the last task leads back to the base location.
                if (returnTripDisabled == 0 && tasksNumber == i + 1) {
                    continue;
                }

                phase = task.getPhase();

                // Completed tasks get no trigger.
                if (isCompletionPhase(phase)) {
                    continue;
                }

                GTicket ticket = task.getTicket();
                destination = ticket.getDestination();

                if (destination != null) {
                    // A task not in the arrived phase gets a geofence trigger with transition 1
                    // named with the destination_arrived lookup. A task already in the arrived
                    // phase gets a departure trigger named with destination_left.
                    if (!Helpers.safeEquals(EnRouteConstants.PHASE_PROPERTY_ARRIVED(), phase)) {
                        triggerName = createTriggername(task.getId(), StringLookup.str("destination_arrived"));
                        createAndAddGeoTrigger(triggerName, destination, 1);
                    } else {
                        triggerName = createTriggername(task.getId(), StringLookup.str("destination_left"));
                        createAndAddDepartureTrigger(triggerName, destination, 2);
                    }
                }
            }
        }
    }

    /**
     * Names are the suffix, the separator lookup, then the id. triggerFired splits names on ":"
     * and reads token 0 as the suffix and token 1 as the id, so both sides must agree for a fired
     * trigger to be matched.
     */
    private String createTriggername(long id, String suffix) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(suffix).append(StringLookup.str(":")).append(Helpers.toString(id));

        return sb.toString();
    }

    /**
     * The geofence radius comes from the task geofence setting at creation time. The trigger is
     * recorded in _activeTriggers so it can be matched when it fires and removed later.
     */
    private void createAndAddGeoTrigger(String triggerName, GPlace place, int transition) {
        GGeoTrigger ggt = BrirotoFactory.createGeoTrigger(triggerName, false, null,
                CoreFactory.createLocation(place.getLatitude(), place.getLongitude()),
                _orgConfig.getTaskGeofenceRadius(), transition);
        _activeTriggers.addElement(ggt);
        _triggersManager.addLocalTrigger(ggt);
    }

    /**
     * Metadata always carries the platform departure id, and it carries the
     * complete-after-departure profile only when the config supplies one.
     */
    private void createAndAddDepartureTrigger(String triggerName, GPlace place, int transition) {
        GPrimitive metadata = CoreFactory.createPrimitive(2);
        metadata.put(CoreFactory.createString("id"), CoreFactory.createString("platform_departure"));
        if (_departureProfile != null) {
            metadata.put(CoreFactory.createString("profile"), _departureProfile);
        }

        GDepartureTrigger gdt = BrirotoFactory.createDepartureTrigger(triggerName, false, null, place, metadata);
        _activeTriggers.addElement(gdt);
        _triggersManager.addLocalTrigger(gdt);
    }

    /**
     * Removes only the triggers this object added, then empties the list so a later rebuild starts
     * fresh.
     */
    private void clearAllTriggers() {
        for (GTrigger trigger : _activeTriggers) {
            _triggersManager.removeLocalTrigger(trigger);
        }

        _activeTriggers.removeAllElements();
    }

    /**
     * Triggers are rebuilt from scratch, so the set always follows the current session state, task
     * phases and tickets.
     */
    private void resetTriggers() {
        clearAllTriggers();
        initializeTriggers();
    }

    /**
     * Triggers not in _activeTriggers are ignored, which filters out triggers from other
     * components and triggers already cleared.
     */
    protected void triggerFired(GTrigger trigger) {
        if (!_activeTriggers.contains(trigger)) {
            return;
        }

        String name = trigger.getName();
        // A name built by createTriggername for id 42 splits into the suffix and "42". Names with
        // fewer than two tokens are dropped.
        GVector<String> toks = Helpers.split(name, ":");
        if (toks.size() < 2) {
            return;
        }

        long id = Helpers.toLong(toks.elementAt(1));
        boolean triggerHandled = false;

        // Base location handlers are passed false so they apply their external-caller checks; the
        // parsed id is used only by the destination handlers.
        if (Helpers.safeEquals(toks.elementAt(0), StringLookup.str("base_location_left"))) {
            triggerHandled = handleBaseLocationLeft(false);
        } else if (Helpers.safeEquals(toks.elementAt(0), StringLookup.str("base_location_arrived"))) {
            triggerHandled = handleBaseLocationArrived(false);
        } else if (Helpers.safeEquals(toks.elementAt(0), StringLookup.str("destination_left"))) {
            triggerHandled = handleDestinationLeft(id);
        } else if (Helpers.safeEquals(toks.elementAt(0), StringLookup.str("destination_arrived"))) {
            triggerHandled = handleDestinationArrived(id);
        }

        // When a handler declines, an equivalent trigger is registered again.
        if (!triggerHandled) {
            // The trigger was not handled, so set it up again.
            GPlace place;
            int transition;

            // Type 1 is handled as a geo trigger and type 5 as a departure trigger; any other type
            // is not registered again.
            if (trigger.getType() == 1) {
                GGeoTrigger geoTrigger = (GGeoTrigger) trigger;
                // The rebuilt place keeps only the region's latitude and longitude, and the radius
                // comes from the current config.
                place = BrirotoFactory.createPlace(geoTrigger.getRegion().getLatitude(), geoTrigger.getRegion().getLongitude(), null);
                transition = geoTrigger.getTransition();

                createAndAddGeoTrigger(geoTrigger.getName(), place, transition);
            } else if (trigger.getType() == 5) {
                GDepartureTrigger departureTrigger = (GDepartureTrigger) trigger;
                place = departureTrigger.getLocation();
                transition = 2;

                createAndAddDepartureTrigger(departureTrigger.getName(), place, transition);
            }
        }
    }

    /**
     * The active task is the first task whose phase is not a completion phase, or the last task if
     * every task is complete. For example, phases complete, complete, open, open give index 2, and
     * three complete tasks also give index 2. Returns true and notifies only when the index
     * changes.
     */
    private boolean updateActiveTask() {
        GArray<GTask> tasks = _session.getTasks();
        int count = tasks.length();

        int nextActiveTaskIndex = count > 0 ? count - 1 : 0;
        int prevActiveTaskIndex = _activeTaskIndex;

        for (int i = 0; i < count; ++i) {
            GTask task = tasks.at(i);
            String taskPhase = task.getPhase();
            if (!isCompletionPhase(taskPhase)) {
                nextActiveTaskIndex = i;
                break;
            }
        }

        if (prevActiveTaskIndex != nextActiveTaskIndex) {
            // The active task changed.
            activeTaskChanged(nextActiveTaskIndex);
            return true;
        }

        return false;
    }

    /**
     * Tasks are looked up by identity, and tasks outside this session are ignored. The steps run
     * in order: report the phase change for the current active task, rebuild triggers for the new
     * phases, then move the active task and, if it moved, report a phase change for the new task.
     */
    protected void taskPhaseChanged(GTask task, String phase) {
        int index = indexOfTask(_session.getTasks(), task);
        if (-1 == index) {
            return;
        }

        if (index == _activeTaskIndex) {
            activeTaskPhaseChanged(phase);
        }
        resetTriggers();

        boolean activeTaskChanged = updateActiveTask();
        if (activeTaskChanged) {
            activeTaskPhaseChanged(phase);
        }
    }

    /**
     * The index is stored before the task is read, so later getActiveTask calls see the new task.
     */
    protected void activeTaskChanged(int activeTaskIndex) {
        _activeTaskIndex = activeTaskIndex;
        GArray<GTask> tasks = _session.getTasks();
        GTask active = tasks.at(_activeTaskIndex);

        spreadActiveTaskChanged(active);
    }

    /**
     * The active task is read from the stored index and passed on; the phase value itself is not
     * forwarded.
     */
    protected void activeTaskPhaseChanged(String phase) {
        GTask active = _session.getTasks().at(_activeTaskIndex);
        spreadActiveTaskPhaseChanged(active);
    }

    /**
     * A ticket change can move destinations, so every trigger is rebuilt.
     */
    protected void operationTicketChanged(GOperation operation) {
        resetTriggers();
    }

    /**
     * Finishes a departure that handleDestinationLeft deferred because it had a reason. When the
     * task's metadata update arrives, the id is dropped and the departure call goes out without a
     * reason.
     */
    protected void taskMetadataUpdated(GTask task) {
        if (_pendingDepartureTaskIds != null) {
            long taskId = task.getId();
            if (_pendingDepartureTaskIds.containsKey(taskId)) {
                _pendingDepartureTaskIds.remove(taskId);
                handleDestinationLeft(taskId);
            }
        }
    }

    /**
     * Matches by reference, not equals, and returns -1 when the task is absent.
     */
    protected int indexOfTask(GArray<GTask> tasks, GTask srchTask) {
        int count = tasks.length();
        for (int i = 0; i < count; ++i) {
            GTask task = tasks.at(i);
            if (task == srchTask) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A phase counts as complete when it equals the final phase or any configured completion
     * phase. A null phase never matches inside the loop, since equals(null) is false.
     */
    protected boolean isCompletionPhase(String taskPhase) {
        if (Helpers.safeEquals(_orgConfig.getFinalPhase(), taskPhase)) {
            return true;
        }

        for (String completionPhase : _orgConfig.getCompletionPhases()) {
            if (completionPhase.equals(taskPhase)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks sessions in the session manager's order. If a state 3 session comes first, this
     * session is not next. At the first state 1 session, returns whether it is this one. Returns
     * false when neither state appears.
     */
    private boolean isNextSession() {
        GArray<GSession> allSessions = _enRouteManager.getSessionManager().getSessions();
        int count = allSessions.length();

        GSession nextSession;
        for (int i = 0; i < count; ++i) {
            nextSession = allSessions.at(i);

            if (nextSession.getState() == 3) {
                // Departed session was found first, so current session is not next one
                return false;
            }
            if (nextSession.getState() == 1) {
                // Current trip is the first one that didn't depart yet
                return _session == nextSession;
            }
        }

        return false;
    }

    /**
     * With a return trip, being on the last task counts (for example index 3 of 4 tasks). Without
     * one, the active task must be complete, which updateActiveTask allows only when every task is
     * complete.
     */
    private boolean isOnReturnTrip() {
        int lastTaskIndex = _session.getTasks().length() - 1;

        if (_orgConfig.isSessionReturnTripEnabled()) {
            return !(_activeTaskIndex < lastTaskIndex);
        } else {
            GTask activeTask = getActiveTask();
            if (activeTask != null) {
                String phase = activeTask.getPhase();
                return isCompletionPhase(phase);
            }
        }

        return false;
    }

    @Override
    public boolean handleBaseLocationLeft(boolean internalCall) {
        BaseLocationLeftCall call = new BaseLocationLeftCall(_session, new BaseLocationLeftTask(Helpers.wrapThis(this)));
        _enRouteManager.getRequestManager().invokeCall(call);

        return true;
    }

    @Override
    public boolean handleBaseLocationArrived(boolean internalCall) {
        // Only a session in state 3 can arrive; returning false makes triggerFired register the
        // trigger again.
        if (_session.getState() != 3) {
            return false;
        }

        // Trigger and timer paths pass false and must be on the return trip; a true internalCall
        // skips that check.
        if (!internalCall && !isOnReturnTrip()) {
            return false;
        }

        long minimumSessionDuration = _enRouteManager.getOrganization().getConfig().getMinimumSessionDuration();
        // If the minimum duration has not passed, completion is postponed. For example, with a
        // minimum of 600000 and 450000 elapsed, the timer waits 150000 plus 5000, that is 155000,
        // then retries, and listeners are told that completion was delayed.
        if (0 <= minimumSessionDuration) {
            // Check if minimum duration has elapsed
            long elapsed = _enRouteManager.getBriroto().getTime() - _session.getStartTime();
            if (elapsed < minimumSessionDuration) {
                long delay = (minimumSessionDuration - elapsed) + 5000;
                startBaseLocationArrivedTimer(delay);
                spreadCompletionDelayed();
                return true;
            }
        }

        // Any pending retry is dropped once the call goes out, so this path does not request
        // completion twice.
        cancelBaseLocationArrivedTimer();

        BaseLocationArrivedCall call = new BaseLocationArrivedCall(_session, new BaseLocationArrivedTask(Helpers.wrapThis(this)));
        _enRouteManager.getRequestManager().invokeCall(call);

        return true;
    }

    public boolean handleDestinationLeft(long taskId) {
        return handleDestinationLeft(taskId, null);
    }

    @Override
    public boolean handleDestinationLeft(long taskId, String reason) {
        GTask task = _enRouteManager.getTaskManager().findTaskById(taskId);
        if (task == null || task.getState() != 3) {
            return false;
        }

        if (!Helpers.isEmpty(reason)) {
            // Departure proceeds once the reason code metadata has been updated.
            _pendingDepartureTaskIds.put(taskId, Long.valueOf(1));
            GPrimitive reasonCodeValue = CoreFactory.createPrimitive(reason);
            _enRouteManager.getTaskManager().addOrUpdateMetadataItem(task, Helpers.staticString("completed_reasoncode"), reasonCodeValue);
            return true;
        }

        DestinationLeftCall call = new DestinationLeftCall(task, new DestinationLeftTask(Helpers.wrapThis(this)));
        _enRouteManager.getRequestManager().invokeCall(call);

        return true;
    }

    @Override
    public boolean handleDestinationArrived(long taskId) {
        GTask task = _enRouteManager.getTaskManager().findTaskById(taskId);
        if (task == null) {
            return false;
        }

        if (_session.getState() != 3) {
            return false;
        }

        DestinationArrivedCall call = new DestinationArrivedCall(task, new DestinationArrivedTask(Helpers.wrapThis(this)));
        _enRouteManager.getRequestManager().invokeCall(call);

        return true;
    }

    private void startBaseLocationArrivedTimer(long delay) {
        // A delayed callback for when the minimum Session duration has elapsed.
        // The Session may be completed at the Base Location after this time.
        cancelBaseLocationArrivedTimer();
        // When _handler is null, as after stop(), the timer is created but not posted.
        _timer = new BaseLocationArrivedTimer(Helpers.wrapThis(this));
        if (_handler != null) {
            _handler.postDelayed(_timer, delay);
        }
    }

    /**
     * Does nothing when no timer is pending.
     */
    private void cancelBaseLocationArrivedTimer() {
        if (_timer != null) {
            _handler.cancel(_timer);
            _timer = null;
        }
    }

    /**
     * Session manager notifications go through its private interface and pass this session along.
     */
    private void spreadActiveTaskChanged(GTask activeTask) {
        GSessionManagerPrivate smp = (GSessionManagerPrivate) _enRouteManager.getSessionManager();
        smp.sessionActiveTaskChanged(_session, activeTask);
    }

    private void spreadActiveTaskPhaseChanged(GTask activeTask) {
        GSessionManagerPrivate smp = (GSessionManagerPrivate) _enRouteManager.getSessionManager();
        smp.sessionActiveTaskPhaseChanged(_session, activeTask);
    }

    private void spreadCompletionDelayed() {
        GSessionManagerPrivate smp = (GSessionManagerPrivate) _enRouteManager.getSessionManager();
        smp.sessionCompletionDelayed(_session);
    }

    private void baseLocationLeftComplete() {
        // Refresh any time the session made progress
        if (null != _enRouteManager) {
            _enRouteManager.getSessionManager().refresh();
        }
    }

    private void baseLocationLeftFailed(String reason) {
        // Just let listeners know that the operation failed.
        if (null != _enRouteManager) {
            ((GSessionManagerPrivate) _enRouteManager.getSessionManager()).sessionFailedToStart(_session, reason);
        }
    }

    /**
     * Clearing every trigger means no further base or destination triggers fire for this session.
     */
    private void baseLocationArrivedComplete() {
        // Refresh any time the session made progress
        clearAllTriggers();
        if (null != _enRouteManager) {
            _enRouteManager.getSessionManager().refresh();
        }
    }

    private void baseLocationArrivedFailed(String reason) {
        // Just let listeners know that the operation failed
        if (null != _enRouteManager) {
            ((GSessionManagerPrivate) _enRouteManager.getSessionManager()).sessionFailedToComplete(_session, reason);
        }
    }

    private void destinationLeftComplete(GTask task) {
        // Refresh any time the session made progress
        if (null != _enRouteManager) {
            _enRouteManager.getSessionManager().refresh();
        }
    }

    private void destinationLeftFailed(String reason) {
        // Just let listeners know that the operation failed.
        if (null != _enRouteManager) {
            ((GSessionManagerPrivate) _enRouteManager.getSessionManager()).spreadSessionFailedToDepart(_session, reason);
        }
    }

    /**
     * Does nothing after stop(). Arrived time uses the Briroto clock, not the device clock.
     */
    private void destinationArrivedComplete(GTask task) {
        if (_enRouteManager != null) {
            // Refresh the ticket of the task's operation.
            if ((null != task.getOperation()) && (null != task.getOperation().getTicket())) {
                // The ticket is refreshed only when the task has an operation that holds a ticket;
                // the arrived time is set after that request.
                GTicketPrivate ticket = (GTicketPrivate) task.getOperation().getTicket();
                ((GBrirotoPrivate) _enRouteManager.getBriroto()).getTicketProtocol().refreshTicket(ticket, false);
            }

            long time = _enRouteManager.getBriroto().getTime();
            ((GTaskPrivate) task).setArrivedTime(time);
        }
    }

    private void destinationArrivedFailed(String reason) {
        // Just let listeners know that the operation failed.
        if (null != _enRouteManager) {
            ((GSessionManagerPrivate) _enRouteManager.getSessionManager()).spreadSessionFailedToArrive(_session, reason);
        }
    }

    /**
     * Triggers registered by this object, in creation order; these are the only triggers
     * triggerFired acts on.
     */
    protected GVector<GTrigger> _activeTriggers;
    protected GSession _session;
    protected GEnRouteManagerPrivate _enRouteManager;
    protected GTaskManagerPrivate _taskManager;
    protected EtaCalculator _etaCalculator;
    /**
     * Set below any computed index, so the first updateActiveTask always reports a change.
     */
    protected int _activeTaskIndex = -2;
    private GPrimitive _departureProfile;
    protected GTriggersManager _triggersManager;
    protected GEventListener _triggerListener;
    protected GListener _taskManagerListener;
    private GHandler _handler;
    protected GOrgConfig _orgConfig;
    /**
     * Ids of tasks whose departure waits for a reason-code metadata update; only the keys are
     * read.
     */
    private GHashtable<Long,Long> _pendingDepartureTaskIds;

    /**
     * The pending base-arrival retry, or null when none is pending.
     */
    private Runnable _timer;

    /**
     * Routes task manager event 2 by flag bit: 0x20 is a phase change with the task and new phase,
     * 0x40 is a ticket change with an operation, and 0x80 is a metadata update with a task. If
     * several bits are set in one event, each is handled with the same payload.
     */
    private static class TaskManagerListener implements GListener {
        private SessionFlowManager _sessionFlowManager;

        public TaskManagerListener(SessionFlowManager sessionFlowManager) {
            _sessionFlowManager = sessionFlowManager;
        }

        @Override
        public void eventsOccurred(GSource source, int eventId, int flags, Object b, Object c) {
            if (2 == eventId) {
                if ((flags & 0x20) != 0) {
                    GTask task = (GTask) b;
                    String phase = (String) c;
                    _sessionFlowManager.taskPhaseChanged(task, phase);
                }
                if ((flags & 0x40) != 0) {
                    GOperation notificationOperation = (GOperation) b;
                    _sessionFlowManager.operationTicketChanged(notificationOperation);
                }
                if ((flags & 0x80) != 0) {
                    GTask task = (GTask) b;
                    _sessionFlowManager.taskMetadataUpdated(task);
                }
            }
        }
    }

    /**
     * Forwards event 15 with flag 4 to triggerFired and ignores all other events.
     */
    private class TriggerListener extends EventListenerBase {
        private SessionFlowManager _sessionFlowManager;

        public TriggerListener(SessionFlowManager sessionFlowManager) {
            _sessionFlowManager = sessionFlowManager;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int eventId, int flags, Object obj) {
            if (15 == eventId) {
                if ((flags & 4) != 0) {
                    GTrigger trigger = (GTrigger) obj;
                    _sessionFlowManager.triggerFired(trigger);
                }
            }
        }
    }

    /**
     * Runs when the minimum-duration delay expires. handleBaseLocationArrived repeats its state,
     * return-trip and duration checks, so it may reschedule or decline.
     */
    private static class BaseLocationArrivedTimer implements Runnable {
        private SessionFlowManager _sessionFlowManager;

        public BaseLocationArrivedTimer(SessionFlowManager sessionFlowManager) {
            _sessionFlowManager = sessionFlowManager;
        }

        @Override
        public void run() {
            _sessionFlowManager.handleBaseLocationArrived(false);
        }
    }


    /**
     * Relays the base-left call's outcome: success refreshes sessions, and failure reports that
     * the session failed to start.
     */
    private class BaseLocationLeftTask extends ApiCall.ApiListenerBase {
        private SessionFlowManager _sessionFlowManager;

        public BaseLocationLeftTask(SessionFlowManager sessionFlowManager) {
            _sessionFlowManager = sessionFlowManager;
        }

        @Override
        public void complete(Object result, Object original) {
            _sessionFlowManager.baseLocationLeftComplete();
        }

        @Override
        public void failed(String err) {
            _sessionFlowManager.baseLocationLeftFailed(err);
        }
    }

    /**
     * Relays the base-arrived outcome: success clears triggers and refreshes sessions, and failure
     * reports that the session failed to complete.
     */
    private class BaseLocationArrivedTask extends ApiCall.ApiListenerBase {
        private SessionFlowManager _sessionFlowManager;

        public BaseLocationArrivedTask(SessionFlowManager sessionFlowManager) {
            _sessionFlowManager = sessionFlowManager;
        }

        @Override
        public void complete(Object result, Object original) {
            _sessionFlowManager.baseLocationArrivedComplete();
        }

        @Override
        public void failed(String err) {
            _sessionFlowManager.baseLocationArrivedFailed(err);
        }
    }

    /**
     * Relays the departure outcome, casting the result to the task it concerns.
     */
    private class DestinationLeftTask extends ApiCall.ApiListenerBase {
        private SessionFlowManager _sessionFlowManager;

        public DestinationLeftTask(SessionFlowManager sessionFlowManager) {
            _sessionFlowManager = sessionFlowManager;
        }

        @Override
        public void complete(Object result, Object original) {
            GTask task = (GTask) result;
            _sessionFlowManager.destinationLeftComplete(task);
        }

        @Override
        public void failed(String e) {
            _sessionFlowManager.destinationLeftFailed(e);
        }
    }

    /**
     * Relays the arrival outcome: success refreshes the ticket and stamps the arrived time on the
     * returned task.
     */
    private class DestinationArrivedTask extends ApiCall.ApiListenerBase {
        private SessionFlowManager _sessionFlowManager;

        public DestinationArrivedTask(SessionFlowManager sessionFlowManager) {
            _sessionFlowManager = sessionFlowManager;
        }

        @Override
        public void complete(Object result, Object original) {
            GTask task = (GTask) result;
            _sessionFlowManager.destinationArrivedComplete(task);
        }

        @Override
        public void failed(String errorString) {
            _sessionFlowManager.destinationArrivedFailed(errorString);
        }
    }

}
