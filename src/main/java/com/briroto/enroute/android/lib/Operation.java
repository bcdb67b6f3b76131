/*
 * Holds one operation's data, filled either from a server packet or by merging another GOperation,
 * plus the ticket it is linked to. Setters that change the ticket's ETA or visibility push the
 * change to the server at once through the ticket's Briroto instance, while metadata is only
 * appended locally. With no ticket linked, the ETA, visibility and metadata methods return without
 * effect.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.enroute.android.api.GOperation;

class Operation implements GOperationPrivate
{
	public Operation()
	{
	}

	public Operation(GPrimitive prim)
	{
		_state = 1;
		_id = prim.getLong(H.str("_id"));
		_taskId = prim.getLong(H.str("task_id"));
		_startTime = prim.getLong(H.str("start_time"));
		_ticketId = prim.getString(H.str("ticket_id"));
		_inviteUrl = prim.getString(H.str("invite_url"));
		_inviteCode = prim.getString(H.str("invite_code"));

		// The completed flag picks the state: true gives 3, otherwise 1.
		_state = (prim.getBool(H.str("completed")) ? 3 : 1);
	}

	//
	// GOperationPrivate interface
	//

	public void merge(GOperation that)
	{
		// Copies every field except _ticket, so the linked ticket survives a merge.
		_state = that.getState();
		_id = that.getId();
		_taskId = that.getTaskId();
		_startTime = that.getStartTime();
		_ticketId = that.getTicketId();
		_inviteUrl = that.getInviteUrl();
		_inviteCode = that.getInviteCode();
	}

	//
	// GOperation interface
	//

	public int getState()
	{
		return _state;
	}

	public long getId()
	{
		return _id;
	}

	public long getStartTime()
	{
		return _startTime;
	}

	public String getTicketId()
	{
		return _ticketId;
	}

	public String getInviteUrl()
	{
		return _inviteUrl;
	}

	public String getInviteCode()
	{
		return _inviteCode;
	}

	public long getTaskId()
	{
		return _taskId;
	}

	public GTicket getTicket()
	{
		return _ticket;
	}

	public void setState(int state)
	{
		_state = state;
	}

	public void setTicket(GTicket ticket)
	{
		_ticket = ticket;
	}

	public void setInviteCode(String inviteCode)
	{
		_inviteCode = inviteCode;
	}

	public void setTicketEta(long eta)
	{
		if (null == _ticket)
		{
			return;
		}

		// ETA is clamped from below: 120000 becomes 300000, while 600000 is passed on unchanged.
		long millis = (eta < 300000L)
				? 300000L : eta;
		_ticket.updateEta(millis);

		forceServerPost();
	}

	public void setTicketVisible(String visibility)
	{
		if (null == _ticket)
		{
			return;
		}

		// visibility must not be null; any value other than location-visible also drops a stored
		// route.
		if (visibility.equals(GC.TICKET_VISIBILITY_LOCATION_VISIBLE()))
		{
			_ticket.setVisibility(GC.TICKET_VISIBILITY_LOCATION_VISIBLE(), null);
		}
		else
		{
			_ticket.setVisibility(visibility, null);

			if (null != _ticket.getRoute())
			{
				_ticket.updateRoute(null);
			}
		}

		forceServerPost();
	}

	public boolean isTicketVisible()
	{
		return (null == _ticket) ? false : _ticket.isVisible();
	}

	public void applyTicketMetadata(GArray<GPrimitive> metadata)
	{
		if (null == _ticket)
		{
			return;
		}

		// Each item supplies pid, key "n" and value "v"; no server post is forced here.
		for (GPrimitive item : metadata)
		{
			long pid = item.getLong(H.str("pid"));
			String key = item.getString(H.str("n"));
			GPrimitive value = item.get(H.str("v"));
			_ticket.appendData(pid, key, value);
		}
	}

	//
	// Implementation
	//

	private void forceServerPost()
	{
		GTicket ticket = _ticket;
		if (null == ticket)
		{
			return;
		}

		// The cast requires the ticket to be a GTicketPrivate. Posting is skipped when the ticket
		// has no Briroto instance.
		GBrirotoPrivate briroto = ((GTicketPrivate)ticket).getBriroto();
		if (null == briroto)
		{
			return;
		}

		briroto.getServerPost().doPost();
	}

	private long _id;
	private long _taskId;
	private long _startTime;
	private String _ticketId;
	private String _inviteUrl;
	private String _inviteCode;
	private GTicket _ticket;
	private int _state;
}
