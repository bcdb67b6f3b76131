/*
 * Reports that a task left its destination, working like the arrival call but with a
 * /destination/left path. On success the listener gets the original task object back.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GTask;

class DestinationLeftCall extends ApiCall
{
    public DestinationLeftCall(GTask task, ApiCall.GApiCallListener listener)
    {
        super();

        _listener = listener;
        _task = task;
    }

    @Override
    public String       url()
    {
       // The task id comes from _task at the moment the batch body is built, not when the call is
       // constructed.
       return StringLookup.lookup("task/") + Helpers.toString(_task.getId()) + StringLookup.lookup("/destination/left");
    }

    @Override
    public int          methodType()
    {
        return 2;
    }

    @Override
    public void         process(GPrimitive response)
    {
        // processResult reaches this only on an "ok" reply with a body; a failure reply goes to
        // the listener's failed method instead.
        if (_listener != null)
        {
            // call into the listener
            _listener.complete(_task, null);
        }
    }

    private GTask _task;
}
