/*
 * Builds the request that saves a session's task order. The URL carries the session id, and the
 * posted body holds a "tasks" list in which each entry pairs a task id with its position. A
 * successful response only signals the listener, with no result.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

class SessionTasksUpdateCall extends ApiCall
{
	private GSession _session;
	
	public SessionTasksUpdateCall(GSession session, ApiCall.GApiCallListener listener)
	{
		_session = session;
		_listener = listener;
	}

	@Override
	public String url()
	{
		return StringLookup.str("session/") + Helpers.toString(_session.getId()) + StringLookup.str("/update");
	}

	@Override
	public GPrimitive post()
	{
		GPrimitive updateRequest = CoreFactory.createPrimitive(2);
		GPrimitive tasksList = CoreFactory.createPrimitive(1);
		for (int i = 0; i < _session.getTasks().length(); i++)
		{
			GTask task = _session.getTasks().at(i);

			GPrimitive updateData = CoreFactory.createPrimitive(2);
			updateData.put(StringLookup.str("task_id"), task.getId());
			// The rank is the task's zero-based position in the session, so the third task is sent
			// with rank 2.
			updateData.put(StringLookup.str("rank"), i);

			tasksList.put(updateData);
		}
		updateRequest.put(StringLookup.str("tasks"), tasksList);

		return updateRequest;
	}

	@Override
	public void process(GPrimitive data)
	{
		_listener.complete(null, null);
	}

	@Override
	public int methodType()
	{
		return 2;
	}
}
