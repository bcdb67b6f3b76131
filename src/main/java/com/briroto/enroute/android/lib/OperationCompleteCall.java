/*
 * API call that marks one operation complete; the reply is not read, and the listener receives the
 * operation itself with a null second argument.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class OperationCompleteCall extends ApiCall
{
	public OperationCompleteCall(GOperationPrivate operation, GApiCallListener listener)
	{
		_operation = operation;
		_listener = listener;
	}

	@Override
	public String url()
	{
		// operation/:operation_id/complete
		String url = H.str("operation/") + Helpers.toString(_operation.getId()) + H.str("/complete");
		return url;
	}

	@Override
	public void process(GPrimitive packet)
	{
		_listener.complete(_operation, null);
	}

	private GOperationPrivate _operation;
}
