/*
 * Turns Briroto events into task-manager updates. Type-1 events subscribe this listener to the
 * ticket carried in extra, unsubscribe it, or trigger a task-list refresh. Type-4 events carry
 * per-ticket changes that are forwarded to the task manager, and the destination-reached and bit-2
 * events complete or advance the operation whose ticket matches. The organization config, read at
 * event time, decides between completing on arrival and moving the task to its arrival phase.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDataEvent;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GTask;

/**
 * Listens for tickets and updates the tasks' operations as the
 * destination is reached or tickets expire.
 *
 */
class TicketListener implements GEventListener
{
    public TicketListener(GEnRouteManagerPrivate enRouteManager)
    {
        _enRouteManager = enRouteManager;
        // The private task manager is fetched once here and used for every later event.
        _taskManager = enRouteManager.getTaskManagerPrivate();
    }

    /**
     * Process Briroto event.
     *
     * @param briroto Briroto the event occurred on
     * @param type    event type that occurred
     * @param code    multi-faceted additional information about the event
     * @param extra   extra event specific data
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Type-1 bits form an else-if chain, so only the first matching bit among 0x8000, 0x10000
        // and 0x8000000 acts. Type-4 bits are separate ifs, so one event can trigger several of
        // them.
        if (1 == type)
        {
            if (0 != (code & 0x8000))
            {
                // Listen for state changes on the ticket
                GTicket ticket = (GTicket) extra;
                // Adding this listener to the ticket lets that ticket's own events reach this same
                // method.
                ticket.addListener(Helpers.wrapThis(this));

                if (!ticket.isMine() && !_enRouteManager.getOrganization().getConfig().isDeviceSupportEnabled())
                {
                    // Own the ticket, but only if device support is not enabled
                    ticket.own();
                }

                // Operation tickets are synced only once the history manager reports it is synced.
                if (briroto.getHistoryManager().isSynced())
                {
                    // Sync the operation tickets
                    OperationTickets.sync(_enRouteManager);
                }
            }
            else if (0 != (code & 0x10000))
            {
                GTicket ticket = (GTicket) extra;
                // Mirrors the addListener call above, using the same wrapThis(this) form.
                ticket.removeListener(Helpers.wrapThis(this));
            }
            else if (0 != (code & 0x8000000))
            {
                _taskManager.spreadTasksChanged();
            }
        }
        else if (4 == type)
        {
            if (0 != (code & 0x10))
            {
                GTicket ticket = (GTicket) extra;
                _taskManager.spreadTicketDurationChanged(ticket);
            }

            if (0 != (code & 0x40))
            {
                GTicket ticket = (GTicket) extra;
                _taskManager.spreadTicketDestinationChanged(ticket);
            }

            if (0 != (code & 0x1000000))
            {
                GTicket ticket = (GTicket) extra;
                _taskManager.spreadTicketTransferred(ticket);
            }

            if (0 != (code & 0x400))
            {
                GTicket ticket = (GTicket) extra;
                _taskManager.spreadTicketTravelModeChanged(ticket);
            }

            if (0 != (code & 0x200))
            {
                GTicket ticket = (GTicket) extra;
                _taskManager.spreadTicketRouteChanged(ticket);
            }

            if (0 != (code & 0x400000))
            {
                // For this bit, extra is a GDataEvent rather than a ticket, and the ticket is
                // taken from the event instead.
                GDataEvent event = (GDataEvent) extra;
                for (int i = 0, l = event.getProperties().length(); i < l; ++i)
                {
                    GDataRow row = event.getProperties().at(i);
                    // Only rows with partner id 0 and the phase key name count, and each matching
                    // row triggers its own ticketPhaseChanged call.
                    if (0L == row.getPartnerId() && row.getName().equals(EnRouteConstants.PHASE_PROPERTY_KEY()))
                    {
                        String phase = row.getValue().getString();
                        _taskManager.ticketPhaseChanged(event.getTicket(), phase);
                    }
                }
            }

            if (0 != (code & 0x200000))
            {
                // Destination reached
                GTicket ticket = (GTicket) extra;
                // Arrival is ignored when no operation matches the ticket or when session mode is
                // enabled.
                GOperation operation = _taskManager.findOperationByTicket(ticket);
                if (operation != null)
                {
                    GOrgConfig config = _enRouteManager.getOrganization().getConfig();
                    if (!config.isSessionModeEnabled())
                    {
                        // With phase support on, the config chooses between completing the
                        // operation with code 2 and moving the task to the arrival phase. Without
                        // phase support, the operation is always completed with code 2.
                        if (config.isPhaseSupportEnabled())
                        {
                            if (config.shouldCompleteArrivedTask())
                            {
                                _taskManager.completeOperation(operation, 2);
                            }
                            else
                            {
                                GTask task = _taskManager.findTaskById(operation.getTaskId());
                                _taskManager.setTaskPhase(task, config.getArrivalPhase());

                                // Notify listeners that the agent has arrived
                                GPrimitive data = CoreFactory.createPrimitive(2);
                                data.put(H.str("name"), H.str("arrived_at_destination"));

                                // The notification is posted after the phase change, and only on
                                // the phase path, never when the operation is completed on
                                // arrival.
                                _enRouteManager.postNotification(data);

                                if (config.shouldCompleteAfterTaskDeparture())
                                {
                                    // Register for the "on departure" event
                                    _enRouteManager.addDepartureListenerTask(task);
                                }
                            }
                        }
                        else
                        {
                            // If the phase is not supported, complete the task on arrival
                            _taskManager.completeOperation(operation, 2);
                        }
                    }
                }
            }

            if (0 != (code & 2))
            {
                // Complete the operation of the ticket
                GTicket ticket = (GTicket) extra;
                GOperation operation = _taskManager.findOperationByTicket(ticket);
                if (operation != null)
                {
                    // This path passes 4 where the arrival paths pass 2. Unlike arrival, it runs
                    // regardless of the session-mode or phase settings.
                    _taskManager.completeOperation(operation, 4);
                }
            }
        }
    }

    // The EnRoute manager
    private GEnRouteManagerPrivate _enRouteManager;

    // The task manager
    private GTaskManagerPrivate _taskManager;
}
