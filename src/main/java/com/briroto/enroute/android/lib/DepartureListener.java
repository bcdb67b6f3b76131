package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDepartureTrigger;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

/**
 * Completes a task's operation once both of its departure triggers have fired, in either order.
 * One trigger is for leaving the destination and one for leaving the poa. A fired trigger is
 * marked by dropping it from its list.
 */
class DepartureListener
    implements GEventListener
{
    public DepartureListener(GEnRouteManagerPrivate manager)
    {
        _enRouteManager = manager;
        _taskManager = _enRouteManager.getTaskManagerPrivate();
        _triggersManager = _enRouteManager.getBriroto().getTriggersManager();
        _destinationTriggers = new GVector<GTrigger>();
        _poaTriggers = new GVector<GTrigger>();
        // Only the keys matter; every value stored is 1.
        _trackedTaskIds = new GHashtable<Long, Long>();

        // register for taskManager events
        _taskManagerListener = new TaskManagerListener(Helpers.wrapThis(this));
        _taskManager.addListener(_taskManagerListener);
        // register for trigger events
        _triggersManager.addListener(Helpers.wrapThis(this));
        // Read once here, so later config changes do not reach triggers created afterwards.
        _configProfile = _enRouteManager.getOrganization().getConfig().getCompleteAfterDepartureProfile();
    }

    // adds a task and registers its departure triggers
    public void                 addTask(GTask task)
    {
        // make sure the ticket has a destination before continuing
        GPlace destination = task.getTicket().getDestination();
        // Tasks without a destination get no triggers and are never tracked.
        if (destination != null)
        {
            // creates and registers a destination trigger (i.e. when you depart your destination)
            createAndAddDestinationTrigger(task.getId(), destination);
            // creates and registers a trigger for POA departure e.g. your current location
            createAndAddPOATrigger(task);

            // track the task id
            _trackedTaskIds.put(task.getId(), 1L);
        }
    }

    // called when a departure trigger fires. The task is completed once both its poa and
    // destination triggers have fired.
    protected void          triggerFired(GTrigger trigger)
    {
        // determine if this trigger is a poa or destination trigger
        if (_destinationTriggers.contains(trigger))
        {
            // find the task id associated with this destination trigger
            GVector<String> taskIdResults = Helpers.split(trigger.getName(), ":");
            // Names are built as "destination_left:42". A name with nothing after a colon is
            // ignored.
            if (taskIdResults.size() < 2)
            {
                // unsupported trigger received
                return;
            }

            // Element 1 is the task id, for example 42 from "destination_left:42".
            long taskId = Helpers.toLong(taskIdResults.elementAt(1));
            // check if this task is still tracked and the poa trigger already fired
            if (_trackedTaskIds.containsKey(taskId) && isPoaTriggered(taskId))
            {
                // For an untracked task, the else branch only drops the trigger from the list. It
                // is not unregistered from the triggers manager there.
                completeTask(taskId);
            }
            else
            {
                // mark the destination trigger as fired
                _destinationTriggers.removeElement(trigger);
            }
        }
        // This is a separate check rather than an else branch, so the trigger is looked up in both
        // lists.
        if (_poaTriggers.contains(trigger))
        {
            // find the task id associated with this poa trigger
            GVector<String> taskIdResults = Helpers.split(trigger.getName(), ":");
            if (taskIdResults.size() < 2)
            {
                // unsupported trigger received
                return;
            }

            long taskId = Helpers.toLong(taskIdResults.elementAt(1));
            // check if this task is still tracked and the destination trigger already fired
            if (_trackedTaskIds.containsKey(taskId) && isDestinationTriggered(taskId))
            {
                completeTask(taskId);
            }
            else
            {
                // mark the poa trigger as fired
                _poaTriggers.removeElement(trigger);
            }
        }
    }

    // called when a task's phase changes.
    protected void          taskPhaseChanged(GTask task, String phase)
    {
        long taskId = task.getId();
        if (_trackedTaskIds.containsKey(taskId))
        {
            // Any phase other than arrived stops tracking and removes both triggers. An arrived
            // phase leaves them in place.
            if (!Helpers.safeEquals(phase, EnRouteConstants.PHASE_PROPERTY_ARRIVED()))
            {
                // remove the task, this task is no longer worth tracking
                removeTask(taskId);
            }
        }
    }

    // called when operations are completed, removing specific operations from our workflow settings
    protected void          operationCompleted(GOperation operation)
    {
        long taskId = operation.getTaskId();
        // If the completion made by completeTask arrives here, removeTask finds nothing left to
        // remove.
        if (_trackedTaskIds.containsKey(taskId))
        {
            // remove the task, this task is no longer worth tracking
            removeTask(taskId);
        }
    }

    // creates the destination trigger  and registers it with Briroto
    private void    createAndAddDestinationTrigger(long taskId, GPlace destination)
    {
        String triggerName = createTriggername(taskId, StringLookup.lookup("destination_left"));
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(CoreFactory.createString("id"), CoreFactory.createString("platform_departure"));
        if (_configProfile != null)
        {
            profile.put(CoreFactory.createString("profile"), _configProfile);
        }
        // Registered under the name scheme that removeTask and the fired checks search for, so
        // createTriggername must stay consistent with them.
        GDepartureTrigger destinationTrigger = BrirotoFactory.createDepartureTrigger(triggerName, false, null, destination, profile);

        _destinationTriggers.addElement(destinationTrigger);
        _triggersManager.addLocalTrigger(destinationTrigger);
    }

    // creates the poa trigger and registers it with Briroto
    private void    createAndAddPOATrigger(GTask task)
    {
        // determine the default POA location
        GLocation initialLocation;
        // if we have a location from the operation track, use that
        if ((task.getOperation() != null) && (task.getOperation().getTicket() != null) && (task.getOperation().getTicket().getTrack() != null) &&
                (task.getOperation().getTicket().getTrack().getLocations() != null) && (task.getOperation().getTicket().getTrack().getLocations().length() > 0) &&
                (task.getOperation().getTicket().getTrack().getLocations().getLast() != null))
        {
            // Prefers the last point of the operation's track and falls back to the device's
            // current location.
            initialLocation = task.getOperation().getTicket().getTrack().getLocations().getLast();
        }
        else
        {
            initialLocation = _enRouteManager.getBriroto().getLocationManager().getLocation();
        }

        // if we have no locations, we cannot create the departure trigger.
        if (initialLocation == null)
        {
            // With no poa trigger, isPoaTriggered reports true, so the destination trigger alone
            // then completes the task.
            return;
        }

        GPlace poa = BrirotoFactory.createPlace(initialLocation.getLatitude(), initialLocation.getLongitude(), null);
        String triggerName = createTriggername(task.getId(), StringLookup.lookup("poa_left"));
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(CoreFactory.createString("id"), CoreFactory.createString("platform_departure"));
        if (_configProfile != null)
        {
            profile.put(CoreFactory.createString("profile"), _configProfile);
        }

        GDepartureTrigger poaTrigger = BrirotoFactory.createDepartureTrigger(triggerName, false, null, poa, profile);
        // add the departure trigger to the array
        _poaTriggers.addElement(poaTrigger);
        _triggersManager.addLocalTrigger(poaTrigger);
    }

    // builds a trigger name of the form "suffix:taskId"
    private String  createTriggername(long taskId, String triggerSuffix)
    {
        StringBuilder sb = new StringBuilder(256)
                .append(triggerSuffix)
                .append(StringLookup.lookup(":"))
                .append(Helpers.toString(taskId));
        // For example, task 42 with "poa_left" gives "poa_left:42".
        return sb.toString();
    }

    // method that notifies the actual taskManager that the task has completed successfully
    private void    completeTask(long taskId)
    {
        GTask task = _taskManager.findTaskById(taskId);
        // If the task or its operation can no longer be found, nothing happens and the task stays
        // tracked.
        if ((task != null) && (task.getOperation() != null))
        {
            _taskManager.completeOperation(task.getOperation(), 6);
            // Tracking ends right after completing, so a later trigger for this task cannot
            // complete the operation twice.
            removeTask(taskId);
            // marks the task as automatically completed
            _taskManager.onAutoCompletion();
        }
    }

    /**
     * Stops tracking the task and unregisters the first trigger of each kind with its name. If a
     * task was added twice, its second pair stays.
     */
    private void    removeTask(long taskId)
    {
        // remove this task from our registered tasks
        _trackedTaskIds.remove(taskId);
        // remove any triggers associated with this task
        GTrigger task_trigger = null;
        String task_trigger_name = createTriggername(taskId, StringLookup.lookup("destination_left"));
        // go through the named triggers and process the task
        for (GTrigger trigger : _destinationTriggers)
        {
            if (Helpers.safeEquals(trigger.getName(), task_trigger_name))
            {
                task_trigger = trigger;
                break;
            }
        }

        if (task_trigger != null)
        {
            // remove this trigger, it's no longer relevant
            _destinationTriggers.removeElement(task_trigger);
            _triggersManager.removeLocalTrigger(task_trigger);
        }

        task_trigger_name = createTriggername(taskId, StringLookup.lookup("poa_left"));
        // go through the named triggers and process the task
        task_trigger = null;
        for (GTrigger trigger : _poaTriggers)
        {
            if (Helpers.safeEquals(trigger.getName(), task_trigger_name))
            {
                task_trigger = trigger;
                break;
            }
        }

        if (task_trigger != null)
        {
            // remove this trigger, it's no longer relevant
            _poaTriggers.removeElement(task_trigger);
            _triggersManager.removeLocalTrigger(task_trigger);
        }
    }

    private boolean isPoaTriggered(long taskId)
    {
        String task_trigger_name = createTriggername(taskId, StringLookup.lookup("poa_left"));
        // a poa trigger still in the list has not fired yet
        for (GTrigger trigger : _poaTriggers)
        {
            if (Helpers.safeEquals(trigger.getName(), task_trigger_name))
            {
                return false;
            }
        }

        // Also true when no poa trigger was ever created for the task.
        return true;
    }

    private boolean isDestinationTriggered(long taskId)
    {
        String task_trigger_name = createTriggername(taskId, StringLookup.lookup("destination_left"));
        // a destination trigger still in the list has not fired yet
        for (GTrigger trigger : _destinationTriggers)
        {
            if (Helpers.safeEquals(trigger.getName(), task_trigger_name))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public void     eventsOccurred(GBriroto briroto, int type, int code, Object data)
    {
        // check if this trigger is the type of event we are expecting
        if (15 == type)
        {
            // Only this event type with this code bit set is handled. In that case data is cast to
            // GTrigger.
            if ((code & 4) != 0)
            {
                triggerFired((GTrigger)data);
            }
        }
    }

    private GTaskManagerPrivate _taskManager;

    private GVector<GTrigger> _destinationTriggers;
    private GVector<GTrigger> _poaTriggers;
    private GHashtable<Long, Long> _trackedTaskIds;
    private GTriggersManager _triggersManager;
    private GEnRouteManagerPrivate _enRouteManager;
    // task listener that listens for phase changes
    protected GListener _taskManagerListener;
    private GPrimitive _configProfile;

    /**
     * Forwards task manager events. One code can carry both bits; the phase change is then handled
     * before the operation completion.
     */
    private static class TaskManagerListener implements GListener
    {
        public TaskManagerListener(DepartureListener departureListener)
        {
            _departureListener = departureListener;
        }

        @Override
        public void eventsOccurred(GSource source, int type, int code, Object arg1, Object arg2)
        {
            // task update
            if (2 == type)
            {
                // task phase changed
                if ((code & 0x20) != 0)
                {
                    // For phase changes arg1 is the task and arg2 the phase string. For
                    // completions arg1 is the operation.
                    GTask task = (GTask)arg1;
                    String phase = (String)arg2;
                    _departureListener.taskPhaseChanged(task, phase);
                }
                // operation completed
                if ((code & 8) != 0)
                {
                    _departureListener.operationCompleted((GOperation)arg1);
                }
            }
        }

        private DepartureListener _departureListener;
    }
}
