/*
 * Keeps the triggers for a running session (region, timer, ticket ETA, arrival, departure and
 * server-side types), starts a watcher for each one, and reports adds, fires, removals and server
 * results to listeners through one event sink. start() sets up a proximity monitor, a delayed-task
 * scheduler and a ticket watcher that all call back into the manager. Until the history manager
 * reports a sync, locally added triggers wait in a pending list; activate(), reached from the
 * ticket watcher's briroto listener, then loads saved triggers and replays the pending ones.
 * m_activeTriggers and m_triggersById must change together, and regions, timer tasks and watched
 * ETA tickets are matched back to triggers by trigger id. Started triggers are persisted by save()
 * after each local add or remove, and stop() tears every watcher down without saving.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GArrivalTrigger;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GDepartureTrigger;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GRemoteTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Receives region entries and exits through regionEntered and regionLeft, and forwards every
 * listener and context call to m_sink.
 */
class TriggerManager implements GTriggersManagerPrivate
{
    //===============================================================
    // Public Methods
    //===============================================================

    public TriggerManager() {}

    /**
     * Listener registration, context storage and event dispatch all delegate to m_sink, which is
     * created with the manager and is not nulled by stop().
     */
    public boolean addListener(GEventListener listener) { return m_sink.addListener(listener); }
    /**
     * A trigger is accepted only if it has a non-empty id that is not already active. Types 3 and
     * 4 also need a ticket whose state shares a bit with 0x12, and type 5 needs a location. Any
     * failed check returns silently with no event. Before activation the trigger only joins the
     * pending list, where ids are not checked against earlier pending entries; a repeated id is
     * rejected later, when activate() replays the list through this method.
     */
    public void addLocalTrigger(GTrigger trigger)
    {
        // Null m_briroto means start() has not run or stop() has run; such calls are ignored
        // rather than queued.
        if (null == trigger || false == isStarted()) {
            return;
        }

        String triggerId = trigger.getId();
        if (Helpers.isEmpty(triggerId)) {
            return;
        }

        // Exit if duplicate
        if (m_triggersById.containsKey(triggerId)) {
            return;
        }

        // Validate whatever other properties are necessary
        if (3 == trigger.getType()) {
            GEtaTrigger t = (GEtaTrigger)trigger;
            GTicket ticket = t.getEtaTicket();
            // For example, a state of 0x02 passes because 0x02 & 0x12 is non-zero, while a state
            // of 0x04 gives 0 and the trigger is rejected.
            if (null == ticket || 0 == (ticket.getState() & 0x12)) {
                return;
            }
        }
        else if (4 == trigger.getType()) {
            GArrivalTrigger t = (GArrivalTrigger)trigger;
            GTicket ticket = t.getMonitoredTicket();
            if (null == ticket || 0 == (ticket.getState() & 0x12)) {
                return;
            }
        }
        else if (5 == trigger.getType()) {
            GDepartureTrigger t = (GDepartureTrigger)trigger;
            GPlace place = t.getLocation();
            if (null == place) {
                return;
            }
        }

        // If started, add trigger now
        if (m_started) {
            // autoStart true makes startTrigger attach the type's watcher right away; save() then
            // rewrites the whole stored list, not just this entry.
            addTrigger(trigger, true);

            // Save active triggers
            save();
        }
        // If not started, add to pending list
        else {
            // Pending triggers are neither started nor saved; stop() discards them, and activate()
            // re-submits them once the history sync is reported.
            m_pendingTriggers.addElement(trigger);
        }
    }
    public void associateContext(long key, Object context) { m_sink.associateContext(key, context); }
    public void clearContext(long key) { m_sink.clearContext(key); }
    public void deriveContext(GEventSink parent) { m_sink.deriveContext(parent); }
    /**
     * Passes this manager, through Helpers.wrapThis, as the event source ahead of the briroto
     * object.
     */
    public void eventsOccurred(GBriroto briroto, int type1, int type2, Object obj)
    {
        m_sink.eventsOccurred(Helpers.wrapThis(this), briroto, type1, type2, obj);
    }
    public Object getContext(long key) { return m_sink.getContext(key); }
    public Enumeration<Long> getContextKeys() { return m_sink.getContextKeys(); }
    public GArray<GEventListener> getListeners() { return m_sink.getListeners(); }
    /**
     * Returns the manager's own vector, not a copy: the pending list until activation and the
     * active list afterwards. When not started and no pending list exists, for example before any
     * start() call, the result is null.
     */
    public GArray<GTrigger> getLocalTriggers()
    {
        return m_started ? m_activeTriggers : m_pendingTriggers;
    }
    public boolean hasContext(long key) { return m_sink.hasContext(key); }
    /**
     * Regions are looked up by their own id in m_triggersById, so a geo trigger's region must
     * carry the trigger's id to be recognized; regions with unknown ids are ignored. Entry passes
     * transition bit 1.
     */
    public void regionEntered(GRegion r)
    {
        // Is this part of an active trigger?
        GTrigger t = m_triggersById.get(r.getId());
        if (null == t) {
            return;
        }

        onRegionTransition(t, 1);
    }
    /**
     * Exit passes transition bit 2, which onRegionTransition matches against the trigger's
     * transition mask.
     */
    public void regionLeft(GRegion r)
    {
        // Is this part of an active trigger?
        GTrigger t = m_triggersById.get(r.getId());
        if (null == t) {
            return;
        }

        onRegionTransition(t, 2);
    }
    public boolean removeListener(GEventListener listener) { return m_sink.removeListener(listener); }
    /**
     * After activation the trigger is found by id, so the object passed only needs to share the
     * active trigger's id; the mapped instance is the one deactivated. Before activation,
     * removeElement is given the caller's object itself rather than an id.
     */
    public void removeLocalTrigger(GTrigger trigger)
    {
        if (null == trigger || false == isStarted()) {
            return;
        }

        String triggerId = trigger.getId();

        GTrigger t = m_triggersById.get(triggerId);
        if (null == t && m_started) {
            return;
        }

        // If started, remove trigger now
        if (m_started) {
            // false here lets deactivateTrigger send a deactivate request to the server for types
            // 6 and 7, unlike stop() and suspendTrigger, which pass true.
            removeTrigger(t, false);

            // Save active triggers
            save();
        }
        // If not started, remove from pending list
        else {
            m_pendingTriggers.removeElement(trigger);
        }
    }
    /**
     * Must run before any other trigger call: it sets m_briroto, which isStarted() tests, and
     * recreates both monitor maps, which stop() nulls. The history manager's sync state at this
     * moment decides whether saved triggers load now or wait for activate().
     */
    public void start(GBrirotoPrivate briroto)
    {
        // Store parent
        m_briroto = briroto;

        // Create monitor maps
        m_arrivalMonitors = new GHashtable<GTrigger,ArrivalMonitor>();
        m_departureMonitors = new GHashtable<GTrigger,PlaceProvider>();

        // Set started flag based on sync status
        m_started = m_briroto.getHistoryManager().isSynced();

        // Initialize proximity service
        if (m_briroto.getConfigPrivate().useBrirotoProximity()) {
            m_proximity = new ProviderProximityMonitor();
        } else {
            m_proximity = new LocationProximityMonitor();
        }
        m_proximity.initialize(m_briroto, Helpers.wrapThis(this));

        // Initialize timer service
        m_timer = new DelayedTaskScheduler();
        m_timer.initialize(m_briroto, Helpers.wrapThis(this));

        // Initialize ticket watcher
        m_ticketWatcher = new TicketWatcher();
        m_ticketWatcher.initialize(m_briroto, Helpers.wrapThis(this));

        // Open storage
        m_store.open(m_briroto.getContextHolder(), m_briroto.getPrefix(), null, Helpers.staticString("triggers_v2"));

        // Load saved triggers if we're active
        if (m_started) {
            // load() adds saved triggers with autoStart equal to m_started, which is true here, so
            // each one is started as it is decoded; the watchers initialized above must already
            // exist.
            load();
        }
        // Otherwise collect triggers until activated
        else {
            m_pendingTriggers = new GVector<GTrigger>();
        }

        // Fetch the list of remote triggers
        requestRemoteTriggers();
    }
    /**
     * Active triggers are removed first, while the timer, ticket watcher and proximity monitor
     * still exist to cancel their work. Passing true stops types 6 and 7 from sending deactivate
     * requests during shutdown. Nothing is saved here, so the stored list keeps what the last
     * save() wrote and is reloaded on the next start.
     */
    public void stop()
    {
        // Remove all local triggers
        while (m_activeTriggers.length() > 0) {
            GTrigger t = m_activeTriggers.elementAt(0);
            removeTrigger(t, true);
        }

        // Close storage
        m_store.stop();

        // Stop proximity
        m_proximity.stop();
        m_proximity = null;

        // Stop timers
        m_timer.stop();
        m_timer = null;

        // Stop ticket watcher
        m_ticketWatcher.stop();
        m_ticketWatcher = null;

        // Clear pending resources
        if (null != m_pendingTriggers) {
            m_pendingTriggers.removeAllElements();
            m_pendingTriggers = null;
        }

        // Clear monitors
        m_departureMonitors = null;
        // The removal loop above has already taken the entries out of both monitor maps. Once
        // m_briroto is nulled, isStarted() reports false and later addLocalTrigger,
        // removeLocalTrigger and requestRemoteTriggers calls return early.
        m_arrivalMonitors = null;

        // Clear briroto
        m_briroto = null;
    }

    /**
     * Can be called again after start. The response reaches handleRemoteTriggers on success, or
     * notifyRemoteFailure on error, through RemoteLoadCallback.
     */
    public void requestRemoteTriggers()
    {
        // Nothing to do if not started
        if (null == m_briroto) {
            return;
        }

        // If trigger services are not enabled on server
        if (false == m_briroto.getConfig().areRemoteTriggersEnabled()) {
            return;
        }

        // Make request
        UserTriggersRequest request = new UserTriggersRequest(new RemoteLoadCallback(Helpers.wrapThis(this)));
        m_briroto.getServerPost().invokeEndpoint(request, true);
    }

    //===============================================================
    // Protected Methods
    //===============================================================

    protected void activate()
    {
        // Reached from TicketWatcher when the briroto object reports event type 1 with bit 0x20.
        // The early return limits it to once per started state. m_started is set before load() so
        // that loaded triggers are started, and before the replay so that addLocalTrigger adds and
        // saves each pending trigger instead of queueing it again.
        if (m_started) {
            return;
        }

        // Set started flag
        m_started = true;

        // Initialize from previous save
        load();

        // Iterate pending triggers and start
        for (int ii = 0, length = m_pendingTriggers.length(); ii < length; ++ii) {
            GTrigger t = m_pendingTriggers.at(ii);
            addLocalTrigger(t);
        }

        // Clear pending triggers
        m_pendingTriggers.removeAllElements();
        m_pendingTriggers = null;
    }
    /**
     * Ordered list of registered triggers. Together with m_triggersById it forms one set that
     * addTrigger, removeTrigger and updateTrigger keep in step. It is created with the manager and
     * never nulled, so stop() can always loop over it.
     */
    private GVector<GTrigger> m_activeTriggers = new GVector<GTrigger>();
    /**
     * Id index over m_activeTriggers, used by region, timer, ticket and server callbacks to find
     * their trigger; updateTrigger re-keys an entry when the server changes a trigger's id.
     */
    private GHashtable<String,GTrigger> m_triggersById = new GHashtable<String,GTrigger>();

    /**
     * Called through ArrivalTicketCallback when an arrival monitor reports. notifyTriggered may
     * suppress the event because of a time constraint, but the trigger is removed either way,
     * which also resets and stops its monitor.
     */
    protected void onArrivalTicket(GTicket ticket, GArrivalTrigger t)
    {
        // Fire triggered notification
        notifyTriggered(t);

        // Remove the fired trigger
        removeLocalTrigger(t);
    }
    /**
     * Reached from TicketWatcher on ticket events carrying bit 0x40. The trigger is found by id,
     * and its arrival monitor, which is keyed by the trigger object, is reset and then given the
     * updated ticket.
     */
    protected void onArrivalTicketUpdate(String triggerId, GTicket ticket)
    {
        if (null == triggerId) {
            return;
        }

        // Do we have this trigger?
        GTrigger t = m_triggersById.get(triggerId);
        if (null == t) {
            return;
        }

        // Cast to arrival trigger
        GArrivalTrigger at = (GArrivalTrigger)t;
        if (null == at) {
            return;
        }

        ArrivalMonitor monitor = m_arrivalMonitors.get(at);
        if (null == monitor) {
            return;
        }

        // Reset monitor, restart
        monitor.reset();
        monitor.addTicket(ticket);
    }
    /**
     * Same fire-then-remove sequence as onArrivalTicket, reached through DepartureCallback when
     * the place monitor reports; removal clears and stops that monitor.
     */
    protected void onDeparturePlace(GPlace place, GDepartureTrigger t)
    {
        // Fire triggered notification
        notifyTriggered(t);

        // Remove the fired trigger
        removeLocalTrigger(t);
    }

    //===============================================================
    // Private Methods
    //===============================================================

    private void addTrigger(GTrigger trigger, boolean autoStart)
    {
        // The trigger goes into both the list and the id map before it is started, so a watcher
        // that reports synchronously inside startTrigger, such as a timer whose time has passed,
        // can find it by id. Because that path can also remove the trigger, listeners may receive
        // the removal (subtype 2) before this added event (subtype 1), which is sent whether or
        // not the trigger was started.
        String triggerId = trigger.getId();
        m_activeTriggers.addElement(trigger);
        m_triggersById.put(triggerId, trigger);

        if (autoStart) {
            startTrigger(trigger);
        }
        eventsOccurred(m_briroto, 15, 1, trigger);
    }
    /**
     * Rebuilds one saved trigger from its stored form. Only type values 1 to 4 create an object;
     * any other value leaves trigger null and the entry is skipped, including departure and remote
     * types, which save() can write. ETA and arrival triggers also need their ticket to be found
     * again in the history manager with a state other than 64; otherwise they are dropped without
     * an event.
     */
    private void addTrigger(GPrimitive o)
    {
        // What type of trigger is this?
        GTrigger trigger = null;
        // The stored long is narrowed to int; for example, a stored 3 selects EtaTrigger.
        int type = (int)o.getLong(Helpers.staticString("type"));
        switch (type) {
            // Regional
            case 1: { trigger = new GeoTrigger(); break; }
            // Chronological
            case 2: { trigger = new TimedTrigger(); break; }
            // ETA
            case 3: { trigger = new EtaTrigger(); break; }
            // Arrival
            case 4: { trigger = new ArrivalTrigger(); break; }
        }

        if (null != trigger) {
            // Decode trigger
            trigger.decode(o);

            // Validate trigger id
            if (Helpers.isEmpty(trigger.getId())) {
                // An entry without an id is dropped because every later lookup, timer and ticket
                // mapping is keyed by id.
                return;
            }

            // Load associated ticket
            boolean success = false;
            switch (type) {
                // GEtaTrigger
                case 3: {
                    GEtaTriggerPrivate t = (GEtaTriggerPrivate)trigger;
                    GTicket ticket = m_briroto.getHistoryManager().findTicketByTicketId(t.getEtaTicketId());
                    if (null != ticket && 64 != ticket.getState()) {
                        t.setEtaTicket(ticket);
                        success = true;
                    }
                    break;
                }

                // GArrivalTrigger
                case 4: {
                    GArrivalTriggerPrivate t = (GArrivalTriggerPrivate)trigger;
                    GTicket ticket = m_briroto.getHistoryManager().findTicketByTicketId(t.getMonitoredTicketId());
                    if (null != ticket && 64 != ticket.getState()) {
                        t.setMonitoredTicket(ticket);
                        success = true;
                    }
                    break;
                }

                // Everything else
                default: {
                    success = true;
                    break;
                }
            }

            // Add trigger
            if (success) {
                // autoStart follows m_started. Both paths into load() reach here with m_started
                // true, so restored triggers are started.
                addTrigger(trigger, m_started);
            }
        }
    }
    /**
     * ETA timer tasks use the trigger's id just as chrono tasks do; cancelling an id with no
     * pending task does nothing.
     */
    private void cancelEtaCheck(GEtaTrigger t)
    {
        m_timer.cancelTask(t.getId());
    }
    /**
     * Fires and removes. Removal untracks the ETA ticket and cancels any pending ETA timer through
     * deactivateTrigger.
     */
    private void completeEtaTrigger(GEtaTrigger t)
    {
        // Fire triggered notification
        notifyTriggered(t);

        // Remove the fired trigger
        removeLocalTrigger(t);
    }
    /**
     * Used for chrono triggers when their timer runs. As elsewhere, the trigger is removed even
     * when its time constraint suppresses the fired event.
     */
    private void completeTrigger(GTrigger t)
    {
        // Fire triggered notification
        notifyTriggered(t);

        // Remove the fired trigger
        removeLocalTrigger(t);
    }
    /**
     * Undoes what startTrigger attached for each type; other type values do nothing.
     * remoteDeactivate true skips the server request for types 6 and 7. stop() and suspendTrigger
     * pass true: one is shutting down, the other follows a failed server registration.
     */
    private void deactivateTrigger(GTrigger trigger, boolean remoteDeactivate)
    {
        // Stop based on trigger type
        switch (trigger.getType())
        {
            case 4:
            {
                // Cast to arrival trigger
                GArrivalTrigger t = (GArrivalTrigger)trigger;

                // Fetch progress monitor
                ArrivalMonitor monitor = m_arrivalMonitors.get(t);
                // The map entry is removed even when no monitor was created, so the map only holds
                // triggers that are still started.
                m_arrivalMonitors.remove(t);

                // Reset and stop
                if (null != monitor) {
                    monitor.reset();
                    monitor.stop();
                }

                break;
            }
            case 2:
            {
                // Cancel task
                m_timer.cancelTask(trigger.getId());
                break;
            }
            case 5:
            {
                // Cast to departure trigger
                GDepartureTrigger t = (GDepartureTrigger)trigger;

                // Fetch place monitor
                PlaceProvider pm = m_departureMonitors.get(t);
                m_departureMonitors.remove(t);

                // Clear and stop
                if (null != pm) {
                    pm.clearPlaces();
                    pm.stop();
                }

                break;
            }
            case 3:
            {
                // Cast to ETA trigger
                GEtaTrigger t = (GEtaTrigger)trigger;

                // Remove ticket from watcher
                m_ticketWatcher.untrack(t.getEtaTicket());

                // Cancel ETA timer
                cancelEtaCheck(t);

                break;
            }
            case 1:
            {
                // Cast to geo trigger
                GGeoTrigger t = (GGeoTrigger)trigger;

                // Stop monitoring
                m_proximity.stopMonitoring(t.getRegion());

                break;
            }
            case 6:
            {
                if (false == remoteDeactivate) {
                    // The result comes back through LocalTriggerCallback: success fires subtype
                    // 128, while an error re-adds the trigger without starting it and fires
                    // subtype 256.
                    TriggerRequest request = new TriggerRequest(new LocalTriggerCallback(Helpers.wrapThis(this), trigger), trigger.getId());
                    m_briroto.getServerPost().invokeEndpoint(request, true);
                }
                break;
            }
            case 7:
            {
                if (false == remoteDeactivate) {
                    TriggerRequest request = new TriggerRequest(new LocalTriggerCallback(Helpers.wrapThis(this), trigger), trigger.getId());
                    m_briroto.getServerPost().invokeEndpoint(request, true);
                }
                break;
            }
        }
    }
    /**
     * Expects an array of entries, each with an event object holding a rule whose type string
     * names a remote geo circle or remote ETA trigger; entries missing event or rule, or with
     * another type, are skipped. Accepted triggers are registered but not started, so no
     * registration request is sent for them. Subtype 8 fires even when the result has no array.
     */
    private void handleRemoteTriggers(GPrimitive obj)
    {
        GArray<GPrimitive> triggers = obj.getArray();
        if (null != triggers) {
            for (int ii = 0, length = triggers.length(); ii < length; ++ii) {
                GPrimitive triggerPrim = triggers.at(ii);
                GPrimitive eventPrim = triggerPrim.get(Helpers.staticString("event"));
                if (null == eventPrim) {
                    continue;
                }
                GPrimitive rulePrim = eventPrim.get(Helpers.staticString("rule"));
                if (null != rulePrim) {
                    String typeKey = rulePrim.getString(Helpers.staticString("type"));
                    if (Helpers.safeEquals(typeKey, BrirotoConstants.TRIGGER_REMOTE_GEO_CIRCLE_KEY())) {
                        RemoteGeoCircleTrigger trigger = new RemoteGeoCircleTrigger();
                        trigger.decode(triggerPrim);
                        addTrigger(trigger, false);
                    }
                    else if (Helpers.safeEquals(typeKey, BrirotoConstants.TRIGGER_REMOTE_ETA_KEY())) {
                        RemoteTrigger trigger = new RemoteTrigger();
                        trigger.decode(triggerPrim);
                        addTrigger(trigger, false);
                    }
                }
            }
        }

        eventsOccurred(m_briroto, 15, 8, null);
    }
    /**
     * True from start() until stop(); m_started separately records whether activation has
     * happened.
     */
    private boolean isStarted()
    {
        return (null != m_briroto);
    }
    /**
     * Reads the single record that save() writes and feeds each element of its triggers list to
     * addTrigger(GPrimitive). A missing record or missing key loads nothing. Current triggers are
     * not cleared first.
     */
    private void load()
    {
        // Load primitive from store
        GPrimitive o = m_store.load();
        if (null == o) {
            return;
        }

        // Decode triggerIds that were saved
        GPrimitive triggers = o.get(Helpers.staticString("triggers"));
        if (null != triggers) {
            for (int ii = 0, length = triggers.size(); ii < length; ++ii) {
                GPrimitive trigger = triggers.get(ii);
                addTrigger(trigger);
            }
        }
    }
    /**
     * The error text is not forwarded; listeners only receive subtype 16 with a null object.
     */
    private void notifyRemoteFailure(String error)
    {
        eventsOccurred(m_briroto, 15, 16, null);
    }
    /**
     * A time constraint that fails validate() suppresses both the fired event and the auto-send,
     * yet callers still remove the trigger afterwards. With auto-send, sendTicket receives the
     * result of clone() rather than the trigger's own ticket object.
     */
    private void notifyTriggered(GTrigger t)
    {
        // If successfully validated or does not have a constraint
        GTimeConstraint constraint = t.getTimeConstraint();
        boolean valid = (null == constraint || constraint.validate());
        if (false == valid) {
            return;
        }

        // Fire triggered notification
        eventsOccurred(m_briroto, 15, 4, t);

        // Send automatic ticket if one is specified
        if (t.autoSend()) {
            GTicket ticket = t.getTicket();
            if (null != ticket) {
                ticket = ticket.clone();
                m_briroto.sendTicket(ticket);
            }
        }
    }
    /**
     * Only the trigger is passed on to listeners; the server result is not.
     */
    private void notifyTriggerRemoteUpdate(GPrimitive result, GTrigger trigger)
    {
        // Fire update notification
        eventsOccurred(m_briroto, 15, 128, trigger);
    }
    /**
     * Runs when a deactivate request for a type 6 or 7 trigger fails. The trigger is put back into
     * the lists unstarted, which fires subtype 1 before subtype 256. The change is not saved here.
     */
    private void notifyTriggerSynced(String error, GTrigger trigger)
    {
        // Re-add trigger
        addTrigger(trigger, false);

        // Fire synced notification
        eventsOccurred(m_briroto, 15, 256, trigger);
    }
    /**
     * type is 1 for entry and 2 for exit, tested against the trigger's transition mask. For
     * example, a mask of 3 fires on either transition, while a mask of 2 ignores an entry because
     * 1 & 2 is 0. A matching transition fires the trigger and then removes it, which stops region
     * monitoring for it.
     */
    private void onRegionTransition(GTrigger t, int type)
    {
        // Cast to geo trigger
        GGeoTrigger triggerGeo = (GGeoTrigger)t;
        if (null == triggerGeo) {
            return;
        }

        // Do we care about this transition?
        if (0 == (type & triggerGeo.getTransition())) {
            return;
        }

        // Fire triggered notification
        notifyTriggered(t);

        // Remove the fired trigger
        removeLocalTrigger(t);
    }
    /**
     * Reached from TicketWatcher on ticket events carrying bit 0x100. It re-runs the ETA
     * comparison with the ticket's current values, which can fire the trigger or move its timer.
     */
    private void onEtaTicketUpdate(String triggerId, GTicket ticket)
    {
        if (null == triggerId) {
            return;
        }

        // Do we have this trigger?
        GTrigger t = m_triggersById.get(triggerId);
        if (null == t) {
            return;
        }

        // Cast to ETA trigger
        GEtaTrigger et = (GEtaTrigger)t;
        if (null == et) {
            return;
        }

        // Handle eta check
        scheduleEtaCheck(et);
    }
    /**
     * Timer task ids are trigger ids. Chrono triggers (type 2) fire and are removed. ETA triggers
     * (type 3) only re-run the ETA check, which fires them or books the next wake-up. A task whose
     * trigger has already been removed is ignored.
     */
    private void onTimeoutFired(String taskId)
    {
        if (null == taskId) {
            return;
        }

        // Do we have this trigger?
        GTrigger t = m_triggersById.get(taskId);
        if (null == t) {
            return;
        }

        switch (t.getType())
        {
            case 2:
            {
                // Cast to chrono trigger
                GChronoTrigger ct = (GChronoTrigger)t;

                // Notify as triggered
                completeTrigger(ct);

                break;
            }
            case 3:
            {
                // Cast to ETA trigger
                GEtaTrigger et = (GEtaTrigger)t;

                // Handle eta check
                scheduleEtaCheck(et);

                break;
            }
        }
    }
    /**
     * Watchers are detached before the trigger leaves both collections, so deactivateTrigger can
     * still read its ticket, region and id; the removed event (subtype 2) follows.
     */
    private void removeTrigger(GTrigger trigger, boolean remoteDeactivate)
    {
        deactivateTrigger(trigger, remoteDeactivate);

        m_activeTriggers.removeElement(trigger);
        m_triggersById.remove(trigger.getId());

        // Fire removed notification
        eventsOccurred(m_briroto, 15, 2, trigger);
    }
    /**
     * Goes through removeLocalTrigger, so the change is saved, and types 6 and 7 send a deactivate
     * request.
     */
    private void removeTriggerById(String triggerId, GTicket ticket)
    {
        if (null == triggerId) {
            return;
        }

        // Do we have this trigger?
        GTrigger t = m_triggersById.get(triggerId);
        if (null == t) {
            return;
        }

        // Remove
        removeLocalTrigger(t);
    }
    /**
     * Rewrites the whole stored record from m_activeTriggers as a list of encoded triggers under
     * the key triggers, which load() reads back. The pending list is never part of it.
     */
    private void save()
    {
        GPrimitive root = new Primitive(2);

        int triggerCount = m_activeTriggers.length();
        GPrimitive tl = new Primitive(1);
        for (int ii = 0; ii < triggerCount; ++ii) {
            GPersistable pt = m_activeTriggers.elementAt(ii);
            GPrimitive trigger = new Primitive(2);
            pt.encode(trigger, 0);
            tl.put(trigger);
        }
        root.put(Helpers.staticString("triggers"), tl);

        m_store.save(root);
    }
    /**
     * Compares the ticket's ETA with the trigger's threshold. Transition 1 fires once the ETA is
     * below the threshold and otherwise books a timer. Transition 2 fires once the ETA is above it
     * and books nothing, so it waits for later ticket updates through onEtaTicketUpdate. For
     * example, transition 1 with threshold 300000 fires at ETA 240000 and reschedules at ETA
     * 600000; an ETA equal to the threshold is not below it, so it reschedules 1000 later. A raw
     * ETA of zero, or an ETA type of promise, leaves the trigger waiting.
     */
    private void scheduleEtaCheck(GEtaTrigger t)
    {
        // Fetch ETA value, nothing to check without one
        GTicketPrivate ticket = (GTicketPrivate)t.getEtaTicket();
        if (0l == ticket.getEtaRaw()) {
            return;
        }
        long eta = ticket.getEta();
        String etaType = ticket.getEtaType();
        long etaThreshold = t.getThreshold();
        int etaTransition = t.getTransition();

        // If this is a promise ETA, no check is necessary
        if (Helpers.safeEqualsIgnoreCase(Helpers.staticString("promise"), etaType)) {
            return;
        }

        if (1 == etaTransition) {
            if (eta < etaThreshold) {
                completeEtaTrigger(t);
            }
            else {
                rescheduleEta(t);
            }
        }
        else if (2 == etaTransition) {
            if (eta > etaThreshold) {
                completeEtaTrigger(t);
            }
        }
    }
    /**
     * Cancelling first matters because the scheduler keeps one Runnable per trigger id: scheduling
     * over a live task would replace its map entry and leave the older Runnable posted but no
     * longer cancellable.
     */
    private void rescheduleEta(GEtaTrigger t)
    {
        // Remove existing reservation
        m_timer.cancelTask(t.getId());

        // Set new timer
        // Wake one second after the point where the ETA would reach the threshold if it counts
        // down with the clock. For example, ETA 600000 and threshold 300000 give 300000 + 1000 =
        // 301000, added to getTime().
        long etaDiff = t.getEtaTicket().getEta() - t.getThreshold() + 1000l;
        long triggerTime = m_briroto.getTime() + etaDiff;

        // Reserve task
        m_timer.scheduleTask(triggerTime, t.getId());
    }
    /**
     * Attaches the watcher each type needs. Timers and ETA tickets are keyed by trigger id,
     * regions by the region's own id, and arrival and departure monitors by the trigger object.
     * Types 6 and 7 instead post the encoded trigger to the server, and return without sending
     * when remote triggers are disabled.
     */
    private void startTrigger(GTrigger trigger)
    {
        // Start based on trigger type
        switch (trigger.getType())
        {
            case 4:
            {
                // Cast to arrival trigger
                GArrivalTrigger t = (GArrivalTrigger)trigger;

                // Instantiate monitor
                GPrimitive ticketTrigger = t.getConfig();
                // The config's id string picks the tracker class. An unrecognized id leaves the
                // trigger active but with no monitor and no entry in m_arrivalMonitors.
                String triggerId = ticketTrigger.getString(Helpers.staticString("id"));
                ArrivalMonitor monitor = null;
                if (Helpers.staticString("platform_prox").equals(triggerId)) {
                    monitor = new PlatformArrivalTracker();
                }
                else if (Helpers.staticString("auto_prox").equals(triggerId)) {
                    monitor = new AutoArrivalTracker();
                }
                else if (Helpers.staticString("hybrid_prox").equals(triggerId)) {
                    monitor = new HybridArrivalProvider();
                }
                if (null != monitor) {
                    // The callback carries the trigger itself, so arrival reports reach
                    // onArrivalTicket without an id lookup.
                    monitor.setListener(new ArrivalTicketCallback(Helpers.wrapThis(this), t));
                    monitor.start(m_briroto);
                    monitor.setConfig(ticketTrigger);
                    m_arrivalMonitors.put(t, monitor);
                    monitor.addTicket(t.getMonitoredTicket());
                }
                break;
            }
            case 2:
            {
                // Cast to chrono trigger
                GChronoTrigger t = (GChronoTrigger)trigger;

                // Set timer
                m_timer.scheduleTask(t.getTime(), trigger.getId());

                break;
            }
            case 5:
            {
                // Cast to departure trigger
                GDepartureTrigger t = (GDepartureTrigger)trigger;

                // Instantiate monitor
                GPrimitive placeTrigger = t.getConfig();
                String triggerId = placeTrigger.getString(Helpers.staticString("id"));
                PlaceProvider monitor = null;
                // Only platform_departure yields a monitor; any other id leaves the departure
                // trigger without a place monitor.
                if (Helpers.staticString("platform_departure").equals(triggerId)) {
                    monitor = new PlaceRegionManager();
                }
                if (null != monitor) {
                    monitor.setPlaceListener(new DepartureCallback(Helpers.wrapThis(this), t));
                    monitor.start(m_briroto);
                    monitor.setConfig(placeTrigger);
                    m_departureMonitors.put(t, monitor);
                    monitor.addPlace(t.getLocation());
                }
                break;
            }
            case 3:
            {
                // Cast to ETA trigger
                GEtaTrigger t = (GEtaTrigger)trigger;

                // Track ticket
                GTicket ticket = t.getEtaTicket();
                // Tracking comes before the first check so that later ticket changes are routed
                // back to this trigger id. The check may fire and remove the trigger at once,
                // which untracks the ticket again.
                m_ticketWatcher.track(ticket, trigger.getId());

                // Check the current ETA
                scheduleEtaCheck(t);

                break;
            }
            case 1:
            {
                // Cast to geo trigger
                GGeoTrigger t = (GGeoTrigger)trigger;

                // Start monitoring
                m_proximity.startMonitoring(t.getRegion());

                break;
            }
            case 6:
            {
                if (false == m_briroto.getConfig().areRemoteTriggersEnabled()) {
                    return;
                }

                GPrimitive o = CoreFactory.createPrimitive(2);
                // Type 6 is encoded through GGeoTrigger and type 7 through GRemoteTrigger. On
                // success, RemoteTriggerCallback re-decodes the trigger from the reply; on error,
                // it suspends the trigger.
                GGeoTrigger t = (GGeoTrigger)trigger;
                t.encode(o, 0);
                RemoteTriggerRequest request = new RemoteTriggerRequest(new RemoteTriggerCallback(Helpers.wrapThis(this), t), o);
                m_briroto.getServerPost().invokeEndpoint(request, true);
                break;
            }
            case 7:
            {
                if (false == m_briroto.getConfig().areRemoteTriggersEnabled()) {
                    return;
                }

                GPrimitive o = CoreFactory.createPrimitive(2);
                GRemoteTrigger t = (GRemoteTrigger)trigger;
                t.encode(o, 0);
                RemoteTriggerRequest request = new RemoteTriggerRequest(new RemoteTriggerCallback(Helpers.wrapThis(this), t), o);
                m_briroto.getServerPost().invokeEndpoint(request, true);
                break;
            }
        }
    }
    /**
     * Drops a trigger whose server registration failed, passing true so that no deactivate request
     * follows, then fires subtype 64. The change is not saved here.
     */
    private void suspendTrigger(String error, GTrigger trigger)
    {
        // Remove trigger without a remote deactivate
        removeTrigger(trigger, true);

        // Fire suspended notification
        eventsOccurred(m_briroto, 15, 64, trigger);
    }
    /**
     * The id is read before decode because the server reply may carry a new one. The map entry
     * moves from the old id to the new one, while m_activeTriggers keeps the same object and needs
     * no change.
     */
    private void updateTrigger(GPrimitive data, GTrigger trigger)
    {
        // Update map
        String originalId = trigger.getId();

        // Decode trigger with data from server
        trigger.decode(data);
        m_triggersById.remove(originalId);
        m_triggersById.put(trigger.getId(), trigger);

        // Fire updated notification
        eventsOccurred(m_briroto, 15, 32, trigger);
    }

    //===============================================================
    // Private Data Members
    //===============================================================

    private GBrirotoPrivate m_briroto;
    /**
     * Set in start() to one of the two ProximityMonitor implementations and nulled in stop().
     */
    private ProximityMonitor m_proximity;
    private DelayedTaskScheduler m_timer;
    private TicketWatcher m_ticketWatcher;
    /**
     * Keyed by trigger object, not id. An entry exists only while its trigger is started with a
     * recognized monitor id.
     */
    private GHashtable<GTrigger,ArrivalMonitor> m_arrivalMonitors = new GHashtable<GTrigger,ArrivalMonitor>();
    private GHashtable<GTrigger,PlaceProvider> m_departureMonitors = new GHashtable<GTrigger,PlaceProvider>();
    /**
     * Opened in start() with the briroto prefix and a fixed name; load() and save() go through it.
     */
    private FileStorageUnit m_store = new FileStorageUnit();
    private CommonSink m_sink = new CommonSink(Helpers.staticString("TriggersManager"));
    /**
     * Becomes true in start() when the history is already synced, or later in activate(). It
     * selects between the pending path and the active path.
     */
    private boolean m_started = false;
    /**
     * Exists only between a start() that found no sync and either activation or stop(); it is null
     * at every other time.
     */
    private GVector<GTrigger> m_pendingTriggers;

    //===============================================================
    // Private Interfaces
    //===============================================================

    private interface ProximityMonitor extends GCommon
    {
        /**
         * Common face of the two region sources; initialize receives the listener that later gets
         * the regionEntered and regionLeft calls.
         */
        void initialize(GBrirotoPrivate briroto, GProximityListener listener);
        void startMonitoring(GRegion region);
        void stop();
        void stopMonitoring(GRegion region);
    }

    //===============================================================
    // Private Classes
    //===============================================================

    private static class LocationProximityMonitor implements ProximityMonitor, GEventListener
    {
        /**
         * Uses the location manager's region monitoring; registering as its listener is how entry
         * and exit events reach this adapter.
         */
        @Override
        public void initialize(GBrirotoPrivate briroto, GProximityListener listener)
        {
            m_locationManager = briroto.getLocationManagerPrivate();
            m_proximityListener = listener;
            m_locationManager.addListener(Helpers.wrapThis(this));
        }
        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object obj)
        {
            // Only event type 8 is handled. Bit 0x10 maps to an entry and bit 0x20 to an exit;
            // when both bits are set, only the entry is reported because of the else.
            if (type1 == 8) {
                if ((type2 & 0x10) != 0) {
                    if (m_proximityListener != null) {
                        m_proximityListener.regionEntered((GRegion) obj);
                    }
                }
                else if ((type2 & 0x20) != 0) {
                    if (m_proximityListener != null) {
                        m_proximityListener.regionLeft((GRegion) obj);
                    }
                }
            }
        }
        @Override
        public void startMonitoring(GRegion region)
        {
            m_locationManager.startMonitoring(region);
        }
        /**
         * Unregisters before dropping references. Regions are not stopped here because the
         * manager's stop() has already removed every trigger, which stops its region monitoring.
         */
        @Override
        public void stop()
        {
            m_locationManager.removeListener(Helpers.wrapThis(this));
            m_locationManager = null;
            m_proximityListener = null;
        }
        @Override
        public void stopMonitoring(GRegion region)
        {
            m_locationManager.stopMonitoring(region);
        }

        private GLocationManagerPrivate m_locationManager;
        private GProximityListener m_proximityListener;
    }

    /**
     * Uses a proximity provider created from the context holder's context; the provider calls the
     * manager's listener directly rather than going through this adapter.
     */
    private static class ProviderProximityMonitor implements ProximityMonitor
    {
        @Override
        public void initialize(GBrirotoPrivate briroto, GProximityListener listener)
        {
            m_proximity = HalFactory.createProximityProvider(briroto.getContextHolder().getContext());
            m_proximity.setProximityListener(listener);
        }

        @Override
        public void startMonitoring(GRegion region)
        {
            if (null != m_proximity) {
                m_proximity.startMonitoring(region);
            }
        }

        /**
         * Only drops the reference; the null checks in startMonitoring and stopMonitoring turn
         * later calls into no-ops.
         */
        @Override
        public void stop()
        {
            m_proximity = null;
        }

        @Override
        public void stopMonitoring(GRegion region)
        {
            if (null != m_proximity) {
                m_proximity.stopMonitoring(region);
            }
        }

        private GProximityProvider m_proximity;
    }

    /**
     * Listens to the briroto object for session events and to each tracked ETA ticket, maps
     * tickets back to trigger ids in m_ticketTriggerIds, and calls the owning manager.
     */
    private static class TicketWatcher implements GEventListener
    {
        protected GEventListener createListener()
        {
            return Helpers.wrapThis(this);
        }

        private void onTicketChanged(GTicket ticket)
        {
            // Find trigger id
            String triggerId = m_ticketTriggerIds.get(ticket);
            m_owner.onEtaTicketUpdate(triggerId, ticket);
        }

        /**
         * The trigger is removed while the map still holds the ticket's id; untracking first would
         * lose the id needed for the lookup.
         */
        private void onTicketRemoved(GTicket ticket)
        {
            // Find trigger id
            String triggerId = m_ticketTriggerIds.get(ticket);
            m_owner.removeTriggerById(triggerId, ticket);

            untrack(ticket);
        }

        private void onTicketUpdated(GTicket ticket)
        {
            // Find trigger id
            String triggerId = m_ticketTriggerIds.get(ticket);
            m_owner.onArrivalTicketUpdate(triggerId, ticket);
        }

        /**
         * Registers on the briroto object itself, which is how activate() is reached. The ticket
         * map is created here and nulled in stop(), so track and untrack work only in between.
         */
        public void initialize(GBriroto briroto, TriggerManager owner)
        {
            m_briroto = briroto;
            m_owner = owner;
            m_ticketTriggerIds = new GHashtable<GTicket,String>();
            m_briroto.addListener(createListener());
        }

        /**
         * Removes this listener from the briroto object and from every ticket still in the map
         * before clearing it.
         */
        public void stop()
        {
            m_briroto.removeListener(createListener());

            Enumeration<GTicket> e = m_ticketTriggerIds.keys();
            while (e.hasMoreElements()) {
                e.nextElement().removeListener(createListener());
            }

            m_ticketTriggerIds.clear();
            m_ticketTriggerIds = null;
        }

        /**
         * Adds this watcher as the ticket's listener and records which trigger the ticket belongs
         * to.
         */
        public void track(GTicket ticket, String triggerId)
        {
            ticket.addListener(createListener());
            m_ticketTriggerIds.put(ticket, triggerId);
        }

        public void untrack(GTicket ticket)
        {
            ticket.removeListener(createListener());
            m_ticketTriggerIds.remove(ticket);
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type1, int type2, Object obj)
        {
            // This watcher is registered on the briroto object, and it is what calls activate() on
            // the manager when bit 0x20 arrives with event type 1.
            if (type1 == 1) {
                if ((type2 & 0x20) != 0) {
                    m_owner.activate();
                }

                // Bit 0x10000 on a briroto event carries a ticket; only a ticket that is being
                // watched leads to trigger removal.
                if ((type2 & 0x10000) != 0) {
                    GTicket ticket = (GTicket) obj;
                    if (m_ticketTriggerIds.containsKey(ticket)) {
                        onTicketRemoved(ticket);
                    }
                }
            }
            else if (type1 == 4) {
                // Bits 2 and 0x4000000 both remove the trigger, bit 0x100 re-checks the ETA and
                // bit 0x40 refreshes an arrival monitor. An event with several bits set runs
                // several handlers, in this order.
                if ((type2 & 2) != 0) {
                    onTicketRemoved((GTicket) obj);
                }

                if ((type2 & 0x4000000) != 0) {
                    onTicketRemoved((GTicket) obj);
                }

                if ((type2 & 0x100) != 0) {
                    onTicketChanged((GTicket) obj);
                }

                if ((type2 & 0x40) != 0) {
                    onTicketUpdated((GTicket) obj);
                }
            }
        }

        private GBriroto m_briroto;
        private TriggerManager m_owner;
        private GHashtable<GTicket,String> m_ticketTriggerIds;
    }

    /**
     * Posts one delayed Runnable per trigger id on a platform handler and calls onTimeoutFired on
     * the owner when it runs; m_pendingTasks lets a task be cancelled by id.
     */
    private static class DelayedTaskScheduler implements GCommon
    {
        public void initialize(GBrirotoPrivate briroto, TriggerManager owner)
        {
            m_briroto = briroto;
            m_owner = owner;
            m_handler = HalFactory.createHandler();
            m_pendingTasks = new GHashtable<String, Runnable>();
        }

        public void cancelTask(String triggerId)
        {
            // Fetch task
            Runnable r = m_pendingTasks.get(triggerId);
            if (null != r) {
                m_handler.cancel(r);
                m_pendingTasks.remove(triggerId);
            }
        }

        /**
         * Every posted task is handed to the handler's cancel before the map is dropped.
         */
        public void stop()
        {
            // Iterate pending tasks, cancel
            Enumeration<String> e = m_pendingTasks.keys();
            while (e.hasMoreElements()) {
                String triggerId = e.nextElement();
                Runnable r = m_pendingTasks.get(triggerId);
                m_handler.cancel(r);
            }

            // Clear map
            m_pendingTasks.clear();
            m_pendingTasks = null;
        }

        /**
         * time is absolute on the briroto clock. A delay of zero or less calls onTimeoutFired at
         * once on the caller's thread instead of posting. For example, time 5000 at clock 4000
         * posts with delay 1000, while time 3000 fires immediately.
         */
        public void scheduleTask(long time, String triggerId)
        {
            // Create new task, add to pending
            long delay = time - m_briroto.getTime();
            if (delay <= 0) {
                m_owner.onTimeoutFired(triggerId);
            }
            else {
                DelayedTask task = new DelayedTask(Helpers.wrapThis(this), triggerId);
                m_pendingTasks.put(triggerId, task);
                m_handler.postDelayed(task, delay);
            }
        }

        /**
         * The entry is removed before the owner is called, so a rescheduleEta made from inside
         * onTimeoutFired finds nothing to cancel and stores its new task under the same id.
         */
        private void onTaskDue(String triggerId)
        {
            // Remove task from pending list
            m_pendingTasks.remove(triggerId);
            m_owner.onTimeoutFired(triggerId);
        }

        /**
         * Holds only the scheduler and the trigger id, so the handler's Runnable carries no
         * trigger reference.
         */
        public static class DelayedTask implements Runnable
        {
            public DelayedTask(DelayedTaskScheduler scheduler, String triggerId)
            {
                m_owner = scheduler;
                m_triggerId = triggerId;
            }

            @Override
            public void run()
            {
                m_owner.onTaskDue(m_triggerId);
            }

            private DelayedTaskScheduler m_owner;
            private String m_triggerId;
        }

        private GBrirotoPrivate m_briroto;
        private TriggerManager m_owner;
        private GHashtable<String, Runnable> m_pendingTasks;
        private GHandler m_handler;
    }

    /**
     * Binds a monitor report to the trigger it was created for, so no id lookup is needed.
     */
    private static class ArrivalTicketCallback implements ServiceListener
    {
        public ArrivalTicketCallback(TriggerManager owner, GArrivalTrigger t)
        {
            m_owner = owner;
            m_trigger = t;
        }

        @Override
        public void onArrival(GTicket ticket)
        {
            m_owner.onArrivalTicket(ticket, m_trigger);
        }

        private TriggerManager m_owner;
        private GArrivalTrigger m_trigger;
    }

    /**
     * Same binding for place monitors; a setLocation report completes the departure trigger.
     */
    private static class DepartureCallback implements PlaceUpdateListener
    {
        public DepartureCallback(TriggerManager owner, GDepartureTrigger t)
        {
            m_owner = owner;
            m_trigger = t;
        }

        @Override
        public void setLocation(GPlace place)
        {
            m_owner.onDeparturePlace(place, m_trigger);
        }

        private TriggerManager m_owner;
        private GDepartureTrigger m_trigger;
    }

    /**
     * onSuccess and onSuccessWithExtra both end in handleRemoteTriggers, ignoring the hint; errors
     * become a subtype 16 event.
     */
    private static class RemoteLoadCallback implements Request.ResponseListener
    {
        public RemoteLoadCallback(TriggerManager owner)
        {
            m_owner = owner;
        }

        @Override
        public void onSuccess(Request request, GPrimitive result)
        {
            onSuccessWithExtra(request, result, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive result, GPrimitive hint)
        {
            m_owner.handleRemoteTriggers(result);
        }

        @Override
        public void onError(Request request, String error)
        {
            m_owner.notifyRemoteFailure(error);
        }

        private TriggerManager m_owner;
    }

    /**
     * Result of registering a type 6 or 7 trigger: a reply updates the trigger's fields and id,
     * and an error removes the trigger locally.
     */
    private static class RemoteTriggerCallback implements Request.ResponseListener
    {
        public RemoteTriggerCallback(TriggerManager owner, GTrigger trigger)
        {
            m_owner = owner;
            m_trigger = trigger;
        }

        @Override
        public void onSuccess(Request request, GPrimitive result)
        {
            onSuccessWithExtra(request, result, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive result, GPrimitive hint)
        {
            m_owner.updateTrigger(result, m_trigger);
        }

        @Override
        public void onError(Request request, String error)
        {
            m_owner.suspendTrigger(error, m_trigger);
        }

        private TriggerManager m_owner;
        private GTrigger m_trigger;
    }

    /**
     * Result of a deactivate request that deactivateTrigger sends for types 6 and 7.
     */
    private static class LocalTriggerCallback implements Request.ResponseListener
    {
        public LocalTriggerCallback(TriggerManager owner, GTrigger trigger)
        {
            m_owner = owner;
            m_trigger = trigger;
        }

        @Override
        public void onSuccess(Request request, GPrimitive result)
        {
            onSuccessWithExtra(request, result, null);
        }

        @Override
        public void onSuccessWithExtra(Request request, GPrimitive result, GPrimitive hint)
        {
            m_owner.notifyTriggerRemoteUpdate(result, m_trigger);
        }

        @Override
        public void onError(Request request, String error)
        {
            m_owner.notifyTriggerSynced(error, m_trigger);
        }

        private TriggerManager m_owner;
        private GTrigger m_trigger;
    }
}
