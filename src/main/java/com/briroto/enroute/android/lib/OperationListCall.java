/*
 * API call that fetches the agent's ongoing operations and hands the listener a vector of
 * Operation objects, one per element of the reply array.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

class OperationListCall extends ApiCall
{
	public OperationListCall(GApiCallListener listener)
	{
		_listener = listener;
	}

	@Override
	public String url()
	{
		String url = H.str("agent/self/operations?state=ongoing");

		return url;
	}

	@Override
	public void process(GPrimitive packet)
	{
		GVector<GOperationPrivate> result = new GVector<GOperationPrivate>(packet.size());
		for (GPrimitive oper : packet.getArray())
		{
			result.addElement(new Operation(oper));
		}
		_listener.complete(result, null);
	}
}
