/*
 * Keeps the agent's tasks in memory and drives their lifecycle against the server. Starting,
 * creating, changing phase, updating metadata and completing operations each send a call through
 * the request manager. Each call ends in one of the listener inner classes, which calls back into
 * a handler here. A refresh sends two task-list calls, buffers both replies in _loadedTasks and
 * merges them into _tasks only once both have arrived. It then rebuilds the id index, syncs
 * ticket, chat channel and departure registrations, and reports changes to listeners as type-2
 * events through the shared CommonSource. start() must run first, and stop() nulls the collections
 * and manager, so the start and completion handlers check isStarted() before doing anything.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GChatRoom;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;
import com.briroto.enroute.android.api.GTaskManager;

import java.util.Comparator;
import java.util.Enumeration;

/* package */ class TaskManager implements GTaskManagerPrivate
{
    /**
     * The manager is cast to its private interface because later code needs its request manager,
     * organization, handler and refresh calls. The collections and flags are set up here, while
     * the comparators are only built in start(), so sorting needs start() to have run.
     */
    public TaskManager(GEnRouteManager enRouteManager)
    {
        _enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
        _commonSource = new CommonSource(
                StringLookup.str("TaskManager"),
                _enRouteManager.getHandler()
        );

        _tasks = new GVector<GTask>();
        _tasksIndex = new GHashtable<Long, GTask>();
        _loadedTasks = new GVector<GTask>();
        _started = false;
        _refreshing = false;
        _fetchCompletedTasks = false;
        _shouldAutoStartTasksAfterAutoCompletion = false;
        _departureIsSetup = false;
    }

    @Override
    public boolean start()
    {
        _taskComparator = new TaskComparator();

        // Ranks phases for OperationComparator. PRE=1, ETA=2, LIVE=3, ARRIVED=4 and FEEDBACK=5,
        // and a higher rank sorts earlier in getActiveOperations().
        GPrimitive phaseOrder = CoreFactory.createPrimitive(2);
        phaseOrder.put(EnRouteConstants.PHASE_PROPERTY_PRE(), 1L);
        phaseOrder.put(EnRouteConstants.PHASE_PROPERTY_ETA(), 2L);
        phaseOrder.put(EnRouteConstants.PHASE_PROPERTY_LIVE(), 3L);
        phaseOrder.put(EnRouteConstants.PHASE_PROPERTY_ARRIVED(), 4L);
        phaseOrder.put(EnRouteConstants.PHASE_PROPERTY_FEEDBACK(), 5L);

        // The comparator resolves operations to tasks through this manager's findTaskById, so it
        // sorts against whatever _tasksIndex holds at the time of sorting.
        _operationComparator = new OperationComparator(Helpers.wrapThis(this), phaseOrder);

        _started = true;

        return true;
    }

    /**
     * Stops the chat listener first, then clears and nulls the collections, comparators, manager
     * and event source. After this, many methods return early through isStarted(), and
     * eventsOccurred drops events because _commonSource is null.
     */
    @Override
    public void stop()
    {
        if (null != _taskChatMessagesListener) {
            _taskChatMessagesListener.stop();
            _taskChatMessagesListener = null;
        }

        _tasks.removeAllElements();
        _tasks = null;
        _tasksIndex.clear();
        _tasksIndex = null;
        _started = false;
        _manualSortStorage = null;
        _operationComparator = null;
        _taskComparator = null;
        _enRouteManager = null;
        _commonSource = null;
    }

    /**
     * The chat message listener is only created once the platform has synced; stop() stops it and
     * drops it.
     */
    @Override
    public void platformWasSynced()
    {
        _taskChatMessagesListener = new TaskChatMessagesListener(_enRouteManager);
    }

    @Override
    public void refresh()
    {
        // Sanity check
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("TaskManager refresh() failed: TaskManager not started"));
            return;
        }

        // If someone is already trying to refresh, don't bother
        if (_refreshing)
        {
            return;
        }

        _refreshing = true;

        // Force the briroto object to refresh
        _enRouteManager.refreshBriroto();

        // Look back two days for finalized tasks (days * 24 * 60 * 60 * 1000ms)
        _finalLookbackTime = (_enRouteManager.getBriroto().getTime() - (2 * 24 * 60 * 60 * 1000));
        // Resets the two-reply counter and the buffer, so that agentTasksLoaded merges only the
        // replies from this refresh.
        _loadCount = 0;
        _loadedTasks.removeAllElements();

        // Now load the list of tasks
        loadTasks();

        //Check if we need to load "complete" tasks
        loadFinalizedTasks();
    }

    @Override
    public void setFetchCompletedTasks(boolean fetchCompleted)
    {
        _fetchCompletedTasks = fetchCompleted;
    }

    @Override
    public void setAutoStartTasksAfterAutoCompletion(boolean autoStart)
    {
        _shouldAutoStartTasksAfterAutoCompletion = autoStart;
    }

    @Override
    public GArray<GTask> getTasks()
    {
        // Return what we have
        return _tasks;
    }

    /**
     * Returns null before start(); otherwise returns a new list of tasks that have no operation
     * yet, sorted by due time.
     */
    @Override
    public GArray<GTask> getPendingTasks()
    {
        if (!isStarted())
        {
            return null;
        }

        GVector<GTask> pendingTasks = new GVector<GTask>();
        if (_tasks != null)
        {
            for (GTask task : _tasks)
            {
                // If there's no operation, we haven't started
                if (null == task.getOperation())
                {
                    pendingTasks.addElement(task);
                }
            }
        }

        // TaskComparator orders by due time, earliest first. For due times 500 and 200, compare
        // returns 1, so the 200 task comes first. Equal due times compare as 0.
        pendingTasks.sort(_taskComparator);
        return pendingTasks;
    }

    @Override
    public GArray<GOperation> getActiveOperations()
    {
        if (!isStarted())
        {
            return null;
        }

        GVector<GOperation> operations = new GVector<GOperation>();
        if (_tasks == null)
        {
            return operations;
        }
        // Collect the operations that are not yet completed
        for (GTask task : _tasks)
        {
            GOperation operation = task.getOperation();
            if (null == operation)
            {
                continue;
            }

            // operationCompletedHandler and the local completion path both set state 3, so
            // completed operations are skipped here.
            if (3 == operation.getState())
            {
                continue;
            }

            GTicket ticket = operation.getTicket();

            // Check for any active ticket states.
            if (ticket != null && (ticket.getState() & 0x12) != 0)
            {
                operations.addElement(operation);
            }
        }

        // Then, sort it
        operations.sort(_operationComparator);

        return operations;
    }

    @Override
    public GTask findTaskById(long taskId)
    {
        return findTaskById(Long.valueOf(taskId));
    }

    /**
     * The public long overload boxes its id and calls this one, so both lookups go through the
     * same index that updateTasksIndex rebuilds.
     */
    private GTask findTaskById(Long taskId)
    {
        return _tasksIndex.get(taskId);
    }

    @Override
    public GOperation findOperationByTicket(GTicket ticket)
    {
        if (ticket == null)
        {
            return null;
        }

        // Matches by reference, not equals, so only the exact ticket object held by an operation
        // is found. The first match in _tasks order wins.
        for (GTask task : _tasks)
        {
            GOperation operation = task.getOperation();
            if (operation != null && ticket == operation.getTicket())
            {
                return operation;
            }
        }

        // None found.
        return null;
    }

    /**
     * Uses the organization's default duration. Its guard only repeats part of the two-argument
     * overload's checks, so that an early failure can report why it failed.
     */
    @Override
    public boolean startTask(GTask task)
    {
        if (!isStarted() || _enRouteManager.getOrganization() == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager startTask() failed: TaskManager not started or organization is missing"));
            GPrimitive diagnostic = CoreFactory.createPrimitive(2);

            diagnostic.put(Helpers.staticString("isStarted"), isStarted());
            diagnostic.put(Helpers.staticString("hasOrganization"), (_enRouteManager.getOrganization() != null));

            Helpers.reportCondition(Helpers.staticString("startTask Failed"), diagnostic);

            return false;
        }
        else
        {
            return startTask(task, (int) _enRouteManager.getOrganization().getConfig().getDefaultDuration());
        }
    }

    @Override
    public boolean startTask(GTask task, int duration)
    {
        // A task can only start when it has no operation and is in state 1. Any other case,
        // including a repeated call, takes the failure branch and reports a diagnostic.
        if (isStarted() && _enRouteManager.getOrganization() != null && task != null && task.getOperation() == null && 1 == task.getState())
        {
            GTaskPrivate taskPrivate = (GTaskPrivate)task;

            // start it
            taskPrivate.setState(2);

            TaskStartCall stc = new TaskStartCall(taskPrivate, duration, new StartTask(Helpers.wrapThis(this), taskPrivate));
            _enRouteManager.getRequestManager().invokeCall(stc);
        }
        else
        {
            Helpers.log(3, Helpers.staticString("TaskManager startTask() failed"));

            GPrimitive diagnostic = CoreFactory.createPrimitive(2);

            diagnostic.put(Helpers.staticString("isStarted"), isStarted());
            diagnostic.put(Helpers.staticString("hasOrganization"), (_enRouteManager.getOrganization() != null));
            diagnostic.put(Helpers.staticString("hasTask"), (task != null));
            if(task != null) {
                diagnostic.put(Helpers.staticString("hasOperation"), !(task.getOperation() == null));
                diagnostic.put(Helpers.staticString("state"), task.getState());
                diagnostic.put(Helpers.staticString("phase"), task.getPhase());
            }

            Helpers.reportCondition(Helpers.staticString("startTask Failed"), diagnostic);

            return false;
        }

        return true;
    }

    @Override
    public boolean createTask(GPrimitive taskData, boolean startAfterCreating)
    {
        // Needs a started manager, an organization and non-null task data. It also needs the self
        // agent to have the role "manager" or "admin".
        if (isStarted() && _enRouteManager.getOrganization() != null && taskData != null)
        {
            boolean canCreate = false;
            GArray<String> roles = _enRouteManager.getSelfAgent().getRoles();
            for (String role : roles)
            {
                if (Helpers.safeEquals(role, Helpers.staticString("manager")) || Helpers.safeEquals(role, Helpers.staticString("admin")))
                {
                    canCreate = true;
                    break;
                }
            }
            // A true return only means the create call was sent. The result arrives later as the
            // taskCreated or taskFailedToCreate event from CreateTask.
            if (canCreate)
            {
                TaskCreateCall taskCreateCall = new TaskCreateCall(taskData, _enRouteManager.getOrganization(), new CreateTask(Helpers.wrapThis(this), taskData, startAfterCreating));
                _enRouteManager.getRequestManager().invokeCall(taskCreateCall);
            }
            else
            {
                Helpers.log(3, Helpers.staticString("TaskManager createTask() failed. Manager role required"));
                return false;
            }
        }
        else
        {
            Helpers.log(3, Helpers.staticString("TaskManager createTask() failed"));
            return false;
        }
        return true;
    }

    @Override
    public boolean setTaskPhase(GTask task, String phase)
    {
        return setTaskPhaseExtended(task, phase, true);
    }

    @Override
    public boolean setTaskPhaseExtended(GTask task, String phase, boolean captureTaskPosition)
    {
        // Returns false, with no call and no event, when the task already has the requested phase.
        if (isStarted() && _enRouteManager.getOrganization() != null &&
                task != null && phase != null)
        {
            if (phase.equals(task.getPhase()))
            {
                return false;
            }

            GTaskPrivate taskPrivate = (GTaskPrivate)task;
            // The phase is set locally before the server call is sent, so readers and the
            // phase-changed event fired by handlePhaseChanged see the new phase straight away.
            taskPrivate.setPhase(phase);

            TaskPhaseCall taskPhaseCall = new TaskPhaseCall(task, phase, captureTaskPosition, new ApiCall.ApiListener(_enRouteManager));

            _enRouteManager.getRequestManager().invokeCall(taskPhaseCall);

            handlePhaseChanged(task, phase);

            return true;
        }
        else
        {
            Helpers.log(3, Helpers.staticString("TaskManager setTaskPhaseExtended() failed"));
            return false;
        }
    }

    /**
     * Both public overloads notify the server. This one uses reason 0, and the other passes the
     * caller's reason code through to the completion event.
     */
    @Override
    public boolean completeOperation(GOperation operation)
    {
        return completeOperation(operation, true, 0);
    }

    @Override
    public boolean completeOperation(GOperation operation, int reason)
    {
        return completeOperation(operation, true, reason);
    }

    /**
     * Builds a new metadata list and leaves the task's list alone. For existing items named a and
     * b and the name b, b's slot is replaced in place and the order a, b is kept. For the name c,
     * a new item is appended as the third entry.
     */
    @Override
    public void addOrUpdateMetadataItem(GTask task, String name, GPrimitive value)
    {
        GArray<GPrimitive> metadata = task.getMetadata();
        int length = metadata.length();

        boolean replaced = false;
        GVector<GPrimitive> newMetadata = new GVector<GPrimitive>(length + 1);
        for (int ix = 0; ix < length; ix++)
        {
            GPrimitive param = metadata.at(ix);
            if (!Helpers.safeEquals(name, param.getString(StringLookup.str("n"))))
            {
                newMetadata.addElement(param);
            }
            else
            {
                newMetadata.addElement(createMetadataItem(name, value));
                replaced = true;
            }
        }
        if (!replaced)
        {
            newMetadata.addElement(createMetadataItem(name, value));
        }

        // The new list is only stored on the task when MetadataUpdateTask's complete runs, so the
        // task keeps its old metadata until the server confirms.
        MetadataUpdateTask metaTask = new MetadataUpdateTask(Helpers.wrapThis(this), task, newMetadata);
        TaskMetadataUpdateCall metaCall = new TaskMetadataUpdateCall(task, newMetadata, metaTask);
        _enRouteManager.getRequestManager().invokeCall(metaCall);
    }

    /**
     * Replaces the whole confirmation-image list. A null confirmationJson clears it to an empty
     * list, and an unknown task id only logs.
     */
    @Override
    public void updateTaskConfirmationImages(long taskId, GPrimitive confirmationJson)
    {
        GTask task = findTaskById(taskId);
        if (task == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager updateTaskConfirmationImages() task not found"));
            return;
        }

        GTaskPrivate taskPrivate = (GTaskPrivate)task;
        GVector<GPrimitive> confirmationImages = new GVector<GPrimitive>();
        if (confirmationJson != null)
        {
            GArray<GPrimitive> pubRefs = confirmationJson.getArray();
            for (GPrimitive pubRef : pubRefs)
            {
                confirmationImages.addElement(pubRef);
            }
        }

        taskPrivate.setConfirmationImages(confirmationImages);
    }

    /**
     * Picks at most one task to move to LIVE. It looks first in the saved manual sort order and
     * then in _tasks order, and in both cases takes the first task in state 3 whose phase
     * canGoLiveFromPhase accepts.
     */
    @Override
    public void onAutoCompletion()
    {
        if (!_shouldAutoStartTasksAfterAutoCompletion) { return; }

        GTask taskToStart = null;
        GPrimitive manualSort = getManualSortOrder();
        if (manualSort != null)
        {
            GArray<GPrimitive> sortIds = manualSort.getArray();

            for (GPrimitive sortId : sortIds)
            {
                GTask task = findTaskById(sortId.getLong());
                // Ids in the sort order that no longer match a loaded task are skipped, as are
                // tasks in any state other than 3.
                if (task == null || task.getState() != 3 || !canGoLiveFromPhase(task.getPhase())) { continue; }
                taskToStart = task;
                break;
            }
        }

        if (taskToStart == null)
        {
            for (GTask task : _tasks)
            {
                if (task.getState() != 3 || !canGoLiveFromPhase(task.getPhase())) { continue; }
                taskToStart = task;
                break;
            }
        }

        if (taskToStart != null)
        {
            // Move the task to the live phase and mark it as auto-started.
            setTaskPhase(taskToStart, EnRouteConstants.PHASE_PROPERTY_LIVE());
            GPrimitive autoCompletion = CoreFactory.createPrimitive(true);
            addOrUpdateMetadataItem(taskToStart, CoreFactory.createString("auto_started"), autoCompletion);
        }
    }

    /**
     * Six phases count as before-live: PRE, SCHEDULED, ETA, QUASI, NOT_COMPLETED and READY. LIVE,
     * ARRIVED and FEEDBACK are not in the list, so tasks in those phases are never auto-started.
     */
    private boolean canGoLiveFromPhase(String phase)
    {
        return (
                Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_PRE()) ||
                Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_SCHEDULED()) ||
                Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_ETA()) ||
                Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_QUASI()) ||
                Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_NOT_COMPLETED()) ||
                Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_READY())
        );
    }

    /**
     * Returns silently when there is no task, operation, ticket or mode. Otherwise it hands the
     * mode's numeric value to the directions manager for that ticket.
     */
    @Override
    public void setTravelModeForTask(GTask task, String travelMode)
    {
        if (task == null || task.getOperation() == null || travelMode == null)
        {
            return;
        }

        GTicket ticket = task.getOperation().getTicket();
        if (ticket == null)
        {
            return;
        }

        int travelModeEnum = travelModeStringToEnum(travelMode);
        _enRouteManager.getBriroto().getDirectionsManager().setTravelModeForTicket(ticket, travelModeEnum);
    }

    /**
     * Any missing link between the task and the ticket's travel mode falls back to driving.
     */
    @Override
    public String getTravelModeForTask(GTask task)
    {
        if (task == null || task.getOperation() == null)
        {
            return EnRouteConstants.TRAVEL_MODE_DRIVING();
        }
        GTicket ticket = task.getOperation().getTicket();
        if (ticket == null)
        {
            return EnRouteConstants.TRAVEL_MODE_DRIVING();
        }
        GTravelMode gtm = ticket.getTravelMode();
        if (gtm == null)
        {
            return EnRouteConstants.TRAVEL_MODE_DRIVING();
        }

        return travelModeEnumToString(gtm.getMode());
    }

    /**
     * Driving maps to 1, bicycle to 2, walking to 3 and transit to 5. Null or unknown strings map
     * to 1, and travelModeEnumToString maps unknown numbers back to driving. So "bicycle" goes to
     * 2 and back to bicycle, while 4 comes back as driving.
     */
    public static int travelModeStringToEnum(String travelMode)
    {
        if (Helpers.safeEquals(travelMode, EnRouteConstants.TRAVEL_MODE_DRIVING()))
        {
            return 1;
        }
        if (Helpers.safeEquals(travelMode, EnRouteConstants.TRAVEL_MODE_WALKING()))
        {
            return 3;
        }
        if (Helpers.safeEquals(travelMode, EnRouteConstants.TRAVEL_MODE_TRANSIT()))
        {
            return 5;
        }
        if (Helpers.safeEquals(travelMode, EnRouteConstants.TRAVEL_MODE_BICYCLE()))
        {
            return 2;
        }
        return 1;
    }

    public static String travelModeEnumToString(int travelMode)
    {
        switch (travelMode)
        {
            case 1:
                return EnRouteConstants.TRAVEL_MODE_DRIVING();
            case 3:
                return EnRouteConstants.TRAVEL_MODE_WALKING();
            case 5:
                return EnRouteConstants.TRAVEL_MODE_TRANSIT();
            case 2:
                return EnRouteConstants.TRAVEL_MODE_BICYCLE();
            default:
                return EnRouteConstants.TRAVEL_MODE_DRIVING();
        }
    }

    @Override
    public boolean sendMessage(GTask task, String message)
    {
        // -1 is passed as the push interval when the caller gives none.
        return sendMessage(task, message, -1L);
    }

    @Override
    public boolean sendMessage(GTask task, String message, long pushIntervalSeconds)
    {
        // Returns false only when the task has no chat room id. Otherwise the message is handed to
        // the chat manager and the method returns true, without waiting for delivery.
        String channelName = task.getChatRoomId();
        if (channelName == null) { return false; }

        _enRouteManager.getBriroto().getChatManager().sendMessage(message, channelName, pushIntervalSeconds);
        return true;
    }

    /**
     * Getting the sort order once creates the lazily built storage. A null array removes the saved
     * order, and a primitive that is not an array is ignored.
     */
    @Override
    public void saveManualSortOrder(GPrimitive orderArray)
    {
        // Make sure the storage exists before it is used
        if (_manualSortStorage == null)
        {
            getManualSortOrder();
        }

        if (orderArray == null)
        {
            _manualSortStorage.remove();
            return;
        }

        if (!orderArray.isArray())
        {
            return;
        }

        _manualSortStorage.save(orderArray);
    }

    @Override
    public GPrimitive getManualSortOrder()
    {
        if (_manualSortStorage == null)
        {
            // The storage unit is created on first use under the key task_manual_sort. It is
            // dropped in stop(), so it is created again after a restart.
            _manualSortStorage = CoreFactory.createStorage(((GBrirotoPrivate)_enRouteManager.getBriroto()).getContextHolder().getContext(), StringLookup.str("task_manual_sort"));
        }

        return _manualSortStorage.load();
    }

    private GPrimitive createMetadataItem(String paramName, GPrimitive paramValue)
    {
        // Each metadata item holds the name under n, the value under v and the organization id
        // under pid. This needs an organization to be present.
        GPrimitive item = CoreFactory.createPrimitive(2);
        item.put(StringLookup.str("n"), paramName);
        item.put(StringLookup.str("v"), paramValue);
        item.put(StringLookup.str("pid"), _enRouteManager.getOrganization().getId());

        return item;
    }

    /**
     * Acts only on an operation in state 1. With alertServer it moves to state 2 and waits for
     * CompleteTask, which sets 3 on success and 4 on failure. Without alertServer it moves
     * straight to 3 and fires the completion event at once.
     */
    private boolean completeOperation(GOperation operation, boolean alertServer, int reason)
    {
        if (isStarted() && operation != null && 1 == operation.getState())
        {
            // complete it
            GOperationPrivate gop = (GOperationPrivate)operation;
            gop.setState(alertServer ? 2 : 3);

            if (alertServer)
            {
                OperationCompleteCall operationCompleteCall = new OperationCompleteCall(gop, new CompleteTask(Helpers.wrapThis(this), gop, reason));
                _enRouteManager.getRequestManager().invokeCall(operationCompleteCall);
            }
            else
            {
                // This local path sends nothing to the server. replaceTasks uses it with reason 5
                // for operations whose tasks were dropped from the list.
                operationCompleted(operation, reason);
            }
        }
        else
        {
            Helpers.log(3, Helpers.staticString("TaskManager completeOperation() failed"));
            return false;
        }

        return true;
    }

    /**
     * Called from StartTask after the returned operation has been attached, so the taskStarted
     * listeners already see the task's operation and state 3.
     */
    protected void taskStartedHandler(GTaskPrivate task)
    {
        // stop() nulls the manager, so a start reply arriving afterwards has to stop here.
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("TaskManager taskStartedHandler() skipped. Platform is stopped"));
            return;
        }

        task.setState(3);
        taskStarted(task);

        // Only refresh when the task belongs to this agent.
        if (_enRouteManager.getSelfAgent().getId() == task.getAgentId())
        {
            _enRouteManager.brirotoRefreshDelayed();
        }
    }

    /**
     * The task moves to state 4, the failure event carries the server's reason, and a full manager
     * refresh follows.
     */
    protected void taskFailedToStartHandler(GTaskPrivate task, String reason)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("TaskManager taskFailedToStartHandler() skipped. Platform is stopped"));
            return;
        }

        task.setState(4);
        taskFailedToStart(task, reason);
        _enRouteManager.refresh();
    }

    /**
     * The metadata handlers have no isStarted() check. After stop() their events are dropped
     * because eventsOccurred ignores a null source.
     */
    protected void taskMetadataUpdatedHandler(GTask task)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 128, task, null);
    }

    protected void taskMetadataUpdateFailedHandler(GTask task, String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 256, task, reason);
    }

    /**
     * The state is set to 3 before the event fires, so listeners see the operation as completed.
     * getActiveOperations then leaves it out.
     */
    protected void operationCompletedHandler(GOperationPrivate operation, int reason)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("TaskManager operationCompletedHandler() skipped. Platform is stopped"));
            return;
        }

        // completed
        operation.setState(3);
        operationCompleted(operation, reason);

        if (_enRouteManager != null)
        {
            _enRouteManager.brirotoRefreshDelayed();
        }
    }

    protected void operationFailedToCompleteHandler(GOperationPrivate operation, String reason)
    {
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("TaskManager operationFailedToCompleteHandler() skipped. Platform is stopped"));
            return;
        }

        operation.setState(4);
        operationFailedToComplete(operation, reason);
        _enRouteManager.refresh();
    }

    @Override
    public void loadTasks()
    {
        // Sanity check
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("TaskManager loadTasks() failed: TaskManager not started"));
            return;
        }

        // With complete-after-departure enabled, the upper bound is the current time plus
        // 86,400,000 ms (one day). Otherwise 0 is passed for both bounds.
        long missingTasksTo = 0;
        if (_enRouteManager.getOrganization().getConfig().shouldCompleteAfterTaskDeparture())
        {
            // Include tasks up to one day ahead
            missingTasksTo = _enRouteManager.getBriroto().getTime() + (1 * 24 * 60 * 60 * 1000);
        }

        TasksListTask task = new TasksListTask(Helpers.wrapThis(this));
        TaskListCall taskListCall = new TaskListCall(task, 0L, missingTasksTo);
        _enRouteManager.getRequestManager().invokeCall(taskListCall);
    }

    /**
     * This is the second of the two loads that refresh() expects. When completed tasks are not
     * wanted, an empty reply is counted in its place so that _loadCount still reaches 2.
     */
    public void loadFinalizedTasks()
    {
        // Sanity check
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("TaskManager loadFinalizedTasks() failed: TaskManager not started"));
            return;
        }

        if(!_fetchCompletedTasks) {
            // Count as a finished load so both loads still complete
            agentTasksLoaded(new GVector<GTask>());
            return;
        }

        // task list for completed tasks
        TasksListTask task = new TasksListTask(Helpers.wrapThis(this));
        // Uses the two-day lookback computed in refresh() as the lower bound and 0 as the upper
        // bound.
        TaskListCall taskListCall = new TaskListCall(task, _finalLookbackTime, 0L);
        _enRouteManager.getRequestManager().invokeCall(taskListCall);
    }

    /**
     * Both list calls send their replies here in whatever order they arrive. Tasks are only merged
     * on the second reply.
     */
    protected void agentTasksLoaded(GArray<GTask> tasks)
    {
        // We've finished one load
        ++_loadCount;

        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("TaskManager agentTasksLoaded() skipped. Platform is stopped"));
            return;
        }

        // Check if we're transitioning from no active tasks to some active tasks
        while (!anyActiveTasks(_tasks) && anyActiveTasks(tasks))
        {
            ((GDiagnosticsCollectorPrivate) _enRouteManager.getDiagnosticsCollector()).checkLocationState();
            break;
        }

        for (GTask task : tasks)
        {
            _loadedTasks.addElement(task);
        }

        // If we haven't loaded both sets of tasks, don't apply the change
        // to the tasks that are already loaded
        if (_loadCount != 2)
        {
            return;
        }

        replaceTasks(_loadedTasks);
        _loadedTasks.removeAllElements();
        agentTasksLoadCompleted();
    }

    /**
     * A failed load ends the refresh without merging. Tasks already buffered stay in _loadedTasks
     * until the next refresh() clears them.
     */
    protected void agentTasksFailedToLoad(String reason)
    {
        agentTasksLoadCompleted();
    }

    protected void agentTasksLoadCompleted()
    {
        // we're complete
        _refreshing = false;

        setupDepartureListenerIfNeeded();
    }

    /**
     * Returns true when any task is in state 3; a null list counts as none.
     */
    private boolean anyActiveTasks(GArray<GTask> tasks)
    {
        if (tasks == null)
        {
            return false;
        }

        for (GTask task : tasks)
        {
            // Is the task active?
            if (3 == task.getState())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void replaceTasks(GArray<GTask> newTasks)
    {
        // Sanity check
        if (!isStarted())
        {
            Helpers.log(3, Helpers.staticString("TaskManager replaceTasks() failed: TaskManager not started"));
            return;
        }

        // Now update our local set of tasks.
        GHashtable<Long, GTask> existingTasks = new GHashtable<Long, GTask>();
        for (GTask task : _tasks)
        {
            existingTasks.put(task.getId(), task);
        }

        GVector<GTask> setTasks = new GVector<GTask>();
        GVector<GTask> startedTasks = new GVector<GTask>();
        for (GTask newTask : newTasks)
        {
            // The lookup uses the index from the previous replace, because updateTasksIndex only
            // runs at the end of this method.
            GTask replaceTask = findTaskById(newTask.getId());
            if (replaceTask != null)
            {
                existingTasks.remove(Long.valueOf(replaceTask.getId()));
                int priorState = replaceTask.getState();

                // Update the task; don't replace it, so existing references stay valid
                GTaskPrivate taskPrivate = (GTaskPrivate)replaceTask;
                // The existing object is merged so that references held by callers stay valid. The
                // prior state is read before the merge so the 1-to-3 change below can be detected.
                taskPrivate.merge(newTask);
                setTasks.addElement(replaceTask);

                // It started. Alert the user.
                if (1 == priorState && 3 == newTask.getState())
                {
                    startedTasks.addElement(replaceTask);
                }
            }
            else
            {
                setTasks.addElement(newTask);
            }
        }

        // Now, we reset the public set of tasks.
        _tasks.removeAllElements();
        for (GTask setTask : setTasks)
        {
            _tasks.addElement(setTask);
        }

        // Now, let's alert on the ones that started, because we have a valid set
        for (GTask started : startedTasks)
        {
            taskStarted(started);
        }

        // Now, our _tasks element is up to date. Our existingTasks are tasks we lost somehow. These need to be dealt with.
        Enumeration tasks = existingTasks.keys();
        while (tasks.hasMoreElements())
        {
            GTask deadTask = existingTasks.get(tasks.nextElement());
            GOperation operation = deadTask.getOperation();
            if (operation != null)
            {
                // Operations of tasks that are gone are completed locally with reason 5, with no
                // server call. completeOperation ignores operations not in state 1.
                completeOperation(operation, false, 5);
            }
        }

        // The index is rebuilt from the new list before the tickets are synced, the chat rooms are
        // reconciled and the tasksChanged event fires.
        updateTasksIndex(_tasks);
        OperationTickets.sync(_enRouteManager);
        updateChatRoomRegistrations();
        tasksChanged();
    }

    private void updateTasksIndex(GArray<GTask> tasks)
    {
        _tasksIndex.clear();

        for (GTask task : tasks)
        {
            // the hashtable automatically dedups (keeps newest from tasks)
            _tasksIndex.put(task.getId(), task);
        }
    }

    /**
     * Goes from ticket to operation to task, returning null and logging when either link is
     * missing.
     */
    private GTask findTaskForTicket(GTicket ticket)
    {
        GOperation operation = findOperationByTicket(ticket);
        if (operation == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager findTaskForTicket() failed: operation not found"));
            return null;
        }

        return findTaskById(operation.getTaskId());
    }

    /**
     * Reconciles chat channels with tasks. A task room the chat manager does not know is
     * registered, and a known room that no task names is unregistered. For tasks with rooms r1 and
     * r2 and known rooms r2 and r3, r1 is registered and r3 is unregistered.
     */
    private void updateChatRoomRegistrations()
    {
        GChatManager chatManager = _enRouteManager.getBriroto().getChatManager();
        GArray<GChatRoom> rooms = chatManager.getChatRoomList();

        GVector<String> extraneousChannels = new GVector<String>();
        GVector<String> missingChannels = new GVector<String>();
        GHashtable<String, GTask> taskLookup = new GHashtable<String, GTask>();
        String roomName;

        for (GTask task : _tasks)
        {
            roomName = task.getChatRoomId();
            if (roomName != null)
            {
                GChatRoom room = chatManager.getChatRoom(roomName);
                if (room == null)
                {
                    missingChannels.addElement(roomName);
                }
                // Every named room is put in the lookup, including ones just marked missing, so
                // they are not also marked extraneous below.
                taskLookup.put(roomName, task);
            }
        }

        for (GChatRoom room : rooms)
        {
            roomName = room.getName();
            if (roomName == null)
            {
                continue;
            }

            GTask foundTask = taskLookup.get(roomName);
            if (null == foundTask)
            {
                extraneousChannels.addElement(roomName);
            }
        }

        for (String missingChannel : missingChannels)
        {
            chatManager.registerChannel(missingChannel);
        }

        for (String extraChannel : extraneousChannels)
        {
            chatManager.unregisterChannel(extraChannel);
        }
    }

    /**
     * Registers departure listeners for tasks already in ARRIVED, at most once per manager. The
     * flag is set only when the configuration asks for it, so a configuration without it is
     * checked again after every load.
     */
    private void setupDepartureListenerIfNeeded()
    {
        if (_departureIsSetup)
        {
            return;
        }

        if (_enRouteManager != null && _enRouteManager.getOrganization() != null)
        {
            if (_enRouteManager.getOrganization().getConfig().shouldCompleteAfterTaskDeparture())
            {
                for (GTask task : _tasks)
                {
                    if (Helpers.safeEquals(task.getPhase(), EnRouteConstants.PHASE_PROPERTY_ARRIVED()))
                    {
                        _enRouteManager.addDepartureListenerTask(task);
                    }
                }

                _departureIsSetup = true;
            }
        }
    }

    /**
     * The ticket-changed event fires first. Then the ticket's phase is read and, if it differs,
     * copied to the task.
     */
    @Override
    public void operationTicketChanged(GOperation operation, GTicket ticket)
    {
        spreadOperationTicketChanged(operation, ticket);
        ticketPhaseChanged(ticket, this.getTicketPhase(ticket));
    }

    /**
     * Returns UNKNOWN when there is no ticket or the ticket has no phase property, so callers
     * always get a phase string.
     */
    public String getTicketPhase(GTicket ticket)
    {
        if (ticket == null)
        {
            return EnRouteConstants.PHASE_PROPERTY_UNKNOWN();
        }
        GPrimitive phase = ticket.getProperty(0L, EnRouteConstants.PHASE_PROPERTY_KEY());
        if (phase == null)
        {
            return EnRouteConstants.PHASE_PROPERTY_UNKNOWN();
        }
        return phase.getString();
    }

    @Override
    public boolean isStarted()
    {
        return _started;
    }

    @Override
    public void spreadTasksChanged()
    {
        tasksChanged();
    }

    @Override
    public void spreadTicketTravelModeChanged(GTicket ticket)
    {
        // The spread methods below all resolve the ticket to its task and fire one event for it.
        // When either link is missing they only log.
        GTask task = findTaskForTicket(ticket);
        if (task == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager spreadTicketTravelModeChanged() failed: task not found"));
        }
        else
        {
            taskTravelModeChanged(task);
        }
    }

    @Override
    public void spreadTicketDestinationChanged(GTicket ticket)
    {
        GTask task = findTaskForTicket(ticket);
        if (task == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager spreadTicketDestinationChanged() failed: task not found"));
        }
        else
        {
            taskDestinationChanged(task);
        }
    }

    @Override
    public void spreadTicketDurationChanged(GTicket ticket)
    {
        GTask task = findTaskForTicket(ticket);
        if (task == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager spreadTicketDurationChanged() failed: task not found"));
        }
        else
        {
            taskDurationChanged(task);
        }
    }

    @Override
    public void spreadTicketTransferred(GTicket ticket)
    {
        GTask task = findTaskForTicket(ticket);
        if (task == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager spreadTicketTrasfered() failed: task not found"));
        }
        else
        {
            taskTrasferred(task);
        }
    }

    @Override
    public void spreadTicketRouteChanged(GTicket ticket)
    {
        GTask task = findTaskForTicket(ticket);
        if (task == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager spreadTicketRouteChanged() failed: task not found"));
        }
        else
        {
            taskRouteChanged(task);
        }
    }

    @Override
    public void spreadTaskChatMessagesChanged(GTask task)
    {
        taskChatMessagesChanged(task);
    }

    /**
     * Always returns null, since no card messages are kept per task here.
     */
    @Override
    public GCardMessages getCardMessagesForTask(GTask task)
    {
        // No card messages object is kept for a task, so the caller waits for the card instead.
        return null;
    }

    @Override
    public void spreadTaskCardMessagesChanged(GTask task)
    {
        // Card events differ from the task events: this one passes the task, and the status event
        // passes a message id and a status string.
        eventsOccurred(Helpers.wrapThis(this), 2, 0x200, task, null);
    }

    @Override
    public void spreadTaskCardMessageStatusEvent(String messageId, String status)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 0x400, messageId, status);
    }

    /**
     * Applies a phase reported by the ticket. It stops at a missing operation, a missing task or
     * an unchanged phase, and otherwise follows the same path as a local phase change, without any
     * server call.
     */
    @Override
    public void ticketPhaseChanged(GTicket ticket, String phase)
    {
        GOperation operation = findOperationByTicket(ticket);
        if (operation == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager ticketPhaseChanged() failed: operation not found"));
            return;
        }
        GTask task = findTaskById(operation.getTaskId());
        if (task == null)
        {
            Helpers.log(3, Helpers.staticString("TaskManager ticketPhaseChanged() failed: task not found"));
            return;
        }
        if (phase.equals(task.getPhase()))
        {
            Helpers.log(3, Helpers.staticString("TaskManager ticketPhaseChanged() failed: phase unchanged"));
            return;
        }

        ((GTaskPrivate)task).setPhase(phase);

        handlePhaseChanged(task, phase);
    }

    /**
     * Runs after a local or a ticket-driven phase change. It triggers the manager's XoA update and
     * asks the directions manager to refresh navigation for the operation's ticket, then fires the
     * phase event with the new phase.
     */
    public void handlePhaseChanged(GTask task, String phase)
    {
        _enRouteManager.triggerXoAUpdate();

        // Next, force an ETA update by invalidating the ETA (route)
        GOperation operation = task.getOperation();
        if (operation != null)
        {
            GTicketPrivate ticket = (GTicketPrivate)operation.getTicket();
            if (ticket != null)
            {
                ((GBrirotoPrivate)_enRouteManager.getBriroto()).getDirectionsManagerPrivate().refreshNavigation(ticket);
            }
        }

        spreadTaskPhaseChanged(task, phase);
    }

    private void tasksChanged()
    {
        // All tasks have been reloaded (probably).
        eventsOccurred(Helpers.wrapThis(this), 2, 1, null, null);
    }

    private void taskStarted(GTask task)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 2, task, null);
    }

    private void taskFailedToStart(GTask task, String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 4, task, reason);
    }

    private void taskCreated(GPrimitive taskData)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 131072, taskData, null);
    }

    private void taskFailedToCreate(GPrimitive taskData, String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 262144, taskData, reason);
    }

    private void spreadTaskPhaseChanged(GTask task, String phase)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 32, task, phase);
    }

    private void spreadOperationTicketChanged(GOperation operation, GTicket ticket)
    {
        // Heads up - operation -> ticket changed.
        eventsOccurred(Helpers.wrapThis(this), 2, 64, operation, ticket);
    }

    private void operationCompleted(GOperation operation, int reason)
    {
        // The int reason is boxed as a long so that it can go through the Object parameter.
        eventsOccurred(Helpers.wrapThis(this), 2, 8, operation, (long)reason);
    }

    private void operationFailedToComplete(GOperation operation, String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 16, operation, reason);
    }

    private void taskTravelModeChanged(GTask task)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 2048, task, null);
    }

    private void taskDestinationChanged(GTask task)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 8192, task, null);
    }

    private void taskDurationChanged(GTask task)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 4096, task, null);
    }

    private void taskTrasferred(GTask task)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 16384, task, null);
    }

    private void taskRouteChanged(GTask task)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 65536, task, null);
    }

    private void taskChatMessagesChanged(GTask task)
    {
        eventsOccurred(Helpers.wrapThis(this), 2, 32768, task, null);
    }

    /**
     * After stop() the source is null, so the listener methods return false or null instead of
     * throwing.
     */
    @Override
    public boolean addListener(GListener listener)
    {
        // Sanity check
        if (_commonSource == null)
        {
            return false;
        }

        return _commonSource.addListener(listener);
    }

    @Override
    public boolean removeListener(GListener listener)
    {
        // Sanity check
        if (_commonSource == null)
        {
            return false;
        }

        return _commonSource.removeListener(listener);
    }

    @Override
    public GArray<GListener> getListeners()
    {
        // Sanity check
        if (_commonSource == null)
        {
            return null;
        }

        return _commonSource.getListeners();
    }

    /**
     * Events are dropped once stop() has nulled the source.
     */
    @Override
    public void eventsOccurred(GSource source, int type, int events, Object object1, Object object2)
    {
        if (_commonSource != null)
        {
            _commonSource.eventsOccurred(source, type, events, object1, object2);
        }
    }

    private interface GTaskComparator extends Comparator<GTask>
    {
    }

    /**
     * Compares due times explicitly instead of subtracting them, so very large or very different
     * long values still give -1, 0 or 1.
     */
    private static class TaskComparator implements GTaskComparator
    {
        public TaskComparator()
        {
        }

        @Override
        public int compare(GTask task1, GTask task2)
        {
            long dueTime1 = task1.getDueTime();
            long dueTime2 = task2.getDueTime();

            return (dueTime1 == dueTime2 ? 0 : (dueTime1 < dueTime2 ? -1 : 1));
        }
    }

    private interface GOperationComparator extends Comparator<GOperation>
    {
    }

    private static class OperationComparator implements GOperationComparator
    {
        public OperationComparator(GTaskManager tasks, GPrimitive ordering)
        {
            _taskManager = tasks;
            _ordering = ordering;
        }

        // Orders operations by the phase ranking of their tasks, highest first
        @Override
        public int compare(GOperation operation1, GOperation operation2) {
            GTask task1 = _taskManager.findTaskById(operation1.getTaskId());
            GTask task2 = _taskManager.findTaskById(operation2.getTaskId());
            long _ordering1 = _ordering.getLong(task1.getPhase());
            long _ordering2 = _ordering.getLong(task2.getPhase());
            // With PRE (1) and LIVE (3), compare(pre, live) gives 3 - 1 = 2, which is positive, so
            // the LIVE operation sorts first.
            long ordering = _ordering2 - _ordering1;
            return (int) ordering;
        }

        private GTaskManager _taskManager;
        private GPrimitive _ordering;
    }

    /**
     * The reply listener for a start call. It keeps the task, so that the task can be moved to its
     * final state on either outcome.
     */
    private class StartTask extends ApiCall.ApiListenerBase
    {
        public StartTask(TaskManager taskManager, GTaskPrivate task)
        {
            _enRouteManager = taskManager._enRouteManager;
            _taskManager = taskManager;
            _task = task;
        }

        @Override
        public void complete(Object result, Object data)
        {
            GOperation operation = (GOperation) result;

            // We have a valid operation.
            _task.setOperation(operation);
            _taskManager.taskStartedHandler(_task);
        }

        @Override
        public void failed(String reason)
        {
            _taskManager.taskFailedToStartHandler(_task, reason);
        }

        private TaskManager _taskManager;
        private GTaskPrivate _task;
    }

    private class CreateTask extends ApiCall.ApiListenerBase
    {
        public CreateTask(TaskManager taskManager, GPrimitive taskData, boolean startAfterCreate)
        {
            _enRouteManager = taskManager._enRouteManager;
            _taskManager = taskManager;
            _taskData = taskData;
            _startAfterCreate = startAfterCreate;
        }

        @Override
        public void complete(Object result, Object data)
        {
            _taskManager.taskCreated(_taskData);
            if (_startAfterCreate)
            {
                // The create result is cast to a task and started with the default duration.
                // startTask's own checks still apply and can refuse it.
                GTask operation = (GTask)result;
                _taskManager.startTask(operation);
            }
        }

        @Override
        public void failed(String reason)
        {
            _taskManager.taskFailedToCreate(_taskData, reason);
        }
        private TaskManager _taskManager;
        private GPrimitive _taskData;
        private boolean _startAfterCreate;
    }

    private class MetadataUpdateTask extends ApiCall.ApiListenerBase
    {
        public MetadataUpdateTask(TaskManager taskManager, GTask task, GVector<GPrimitive> newMetadata)
        {
            _enRouteManager = taskManager._enRouteManager;
            _taskManager = taskManager;
            _task = task;
            _newMetadata = newMetadata;
        }

        /**
         * Only on success is the prepared metadata list stored on the task, followed by the
         * updated event. On failure the task keeps its old list.
         */
        @Override
        public void complete(Object result, Object data)
        {
            ((GTaskPrivate)_task).setMetadata(_newMetadata);
            _taskManager.taskMetadataUpdatedHandler(_task);
        }

        @Override
        public void failed(String reason)
        {
            _taskManager.taskMetadataUpdateFailedHandler(_task, reason);
        }
        private TaskManager _taskManager;
        private GTask _task;
        private GVector<GPrimitive> _newMetadata;
    }

    private class CompleteTask extends ApiCall.ApiListenerBase
    {
        public CompleteTask(TaskManager taskManager, GOperationPrivate gop, int reason)
        {
            _enRouteManager = taskManager._enRouteManager;
            _taskManager = taskManager;
            _operation = gop;
            _reasonCode = reason;
        }

        /**
         * On success the handler gets the operation returned by the call, and on failure the one
         * stored when the call was made.
         */
        @Override
        public void complete(Object result, Object data)
        {
            // Complete.
            GOperationPrivate op = (GOperationPrivate)(result);
            _taskManager.operationCompletedHandler(op, _reasonCode);
        }

        @Override
        public void failed(String reason)
        {
            _taskManager.operationFailedToCompleteHandler(_operation, reason);
        }

        private TaskManager _taskManager;
        private GOperationPrivate _operation;
        private int _reasonCode;
    }

    /**
     * Both list calls use this listener, so their two replies feed the same _loadCount in
     * agentTasksLoaded.
     */
    private static class TasksListTask extends ApiCall.ApiListenerBase
    {
        public TasksListTask(TaskManager taskManager)
        {
            _enRouteManager = taskManager._enRouteManager;
            _taskManager = taskManager;
        }

        @Override
        public void complete(Object result, Object data)
        {
            GArray<GTask> tasks = (GArray<GTask>)(result);
            _taskManager.agentTasksLoaded(tasks);
        }

        @Override
        public void failed(String reason)
        {
            _taskManager.agentTasksFailedToLoad(reason);
        }
        private TaskManager _taskManager;
    }

    private GEnRouteManagerPrivate _enRouteManager;
    private GSource _commonSource;
    private GVector<GTask> _tasks;
    /**
     * Maps task id to task. It is rebuilt from _tasks at the end of each replaceTasks and is what
     * findTaskById and OperationComparator read.
     */
    private GHashtable<Long, GTask> _tasksIndex;
    private long _finalLookbackTime;
    /**
     * Buffers task-list replies until both loads of a refresh have arrived.
     */
    private GVector<GTask> _loadedTasks;
    /**
     * Counts the list replies received since the last refresh() reset it. The merge happens when
     * it equals 2.
     */
    private int _loadCount;
    private boolean _started;
    private GStorageUnit _manualSortStorage;
    private Comparator<GOperation> _operationComparator;
    private Comparator<GTask> _taskComparator;
    private boolean _refreshing;
    private boolean _fetchCompletedTasks;
    private boolean _shouldAutoStartTasksAfterAutoCompletion;
    /**
     * Set once departure listeners have been registered, so setupDepartureListenerIfNeeded does
     * not register them again.
     */
    private boolean _departureIsSetup;
    private TaskChatMessagesListener _taskChatMessagesListener;
}
