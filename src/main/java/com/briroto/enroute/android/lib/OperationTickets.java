/*
 * Links each task's operation to the history ticket with the same ticket id. sync runs the linking
 * at once when history is already synced; otherwise it registers a one-shot listener that waits
 * for the history-synced event, unregisters itself and then runs it. After linking, tasks left in
 * the unknown phase are reported as a condition with diagnostic data.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

class OperationTickets implements GEventListener
{
	private GEnRouteManagerPrivate _enRouteManager;

	public OperationTickets(GEnRouteManagerPrivate enRouteManager)
	{
		_enRouteManager = enRouteManager;
	}

	public static void sync(GEnRouteManagerPrivate enRouteManager)
	{
		GBriroto briroto = enRouteManager.getBriroto();
		if (briroto.getHistoryManager().isSynced())
		{
			syncNow(enRouteManager);
		}
		else
		{
			briroto.addListener(new OperationTickets(enRouteManager));
		}
	}

	//
	// GEventListener interface
	//

	@Override
	public void eventsOccurred(GBriroto briroto, int eventMask1, int eventMask2, Object obj)
	{
		// history listener, history synced
		if ((1 != eventMask1) || (0 == (eventMask2 & 0x20)))
		{
			return;
		}

		// Removing the listener first keeps the sync from running again on later events.
		briroto.removeListener(this);
		syncNow(_enRouteManager);
	}

	private static void syncNow(GEnRouteManagerPrivate enRouteManager)
	{
		// sync operations with tickets
		GBriroto briroto = enRouteManager.getBriroto();
		GHistoryManager hm = briroto.getHistoryManager();

		for (GTask task : enRouteManager.getTaskManager().getTasks())
		{
			GOperation operation = task.getOperation();
			if (null == operation)
			{
				continue;
			}

			GTicket ticket = hm.findTicketByTicketId(operation.getTicketId());
			// Unchanged links are skipped; a changed link is stored even when the lookup returned
			// null, which unlinks the old ticket.
			if (operation.getTicket() == ticket)
			{
				continue;
			}

			GOperationPrivate operationPrivate = (GOperationPrivate)operation;
			operationPrivate.setTicket(ticket);

			if (null == ticket)
			{
				continue;
			}


			// check if travel mode assigned
			if (null == ticket.getTravelMode())
			{
				// use default travel mode
				int travelMode = enRouteManager.getDefaultTravelMode();
				// A travel mode is set only on newly linked tickets that lack one, before the task
				// manager is told of the change.
				briroto.getDirectionsManager().setTravelModeForTicket(ticket, travelMode);
			}

			((GTaskManagerPrivate)enRouteManager.getTaskManager()).operationTicketChanged(operation, ticket);
		}

		// check all tasks for errors - should be in valid state
		for (GTask task : enRouteManager.getTaskManager().getTasks())
		{
			GPrimitive phase;
			// Only tasks whose state is not 1 and whose phase equals the unknown phase are
			// reported.
			if (task.getState() == 1
					|| !Helpers.safeEquals(task.getPhase(), EnRouteConstants.PHASE_PROPERTY_UNKNOWN()))
			{
				continue;
			}

			GPrimitive data = CoreFactory.createPrimitive(2);
			data.put(Helpers.staticString("taskId"), task.getId());
			GOperation operation = task.getOperation();
			data.put(Helpers.staticString("hasOperation"), operation != null);
			if (operation != null)
			{
				GTicket ticket = operation.getTicket();
				data.put(Helpers.staticString("hasTicket"), ticket != null);
				if (ticket != null)
				{
					phase = ticket.getProperty(0, EnRouteConstants.PHASE_PROPERTY_KEY());
					if (phase != null)
					{
						data.put(Helpers.staticString("ticketPhase"), phase);
					}
				}
			}

			Helpers.reportCondition(Helpers.staticString("Unknown phase after sync"), data);
		}
	}
}
