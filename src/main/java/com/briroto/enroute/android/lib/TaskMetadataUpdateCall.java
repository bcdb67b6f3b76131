package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GTask;

/**
 * Updates a task's metadata. Works both prior to task starting
 * and while task is started.
 *
 */
class TaskMetadataUpdateCall extends ApiCall
{
    /**
     * Construct the API call
     *
     * @param task the task to update
     * @param metadata the metadata to set
     * @param listener the listener to call back when complete
     */
    public TaskMetadataUpdateCall(GTask task, GVector<GPrimitive> metadata, GApiCallListener listener)
    {
        _task = task;
        _metadata = metadata;
        _listener = listener;
    }

    /**
     * Get the URL to post to
     *
     * @return the url
     */
    @Override
    public String url()
    {
        // State 1 uses the plain update endpoint; every other state uses update_started. Example:
        // task 9 in state 3 posts to "task/9/update_started".
        if (_task.getState() == 1)
        {
            return H.str("task/") + Helpers.toString(_task.getId()) + H.str("/update");
        }
        else
        {
            return H.str("task/") + Helpers.toString(_task.getId()) + H.str("/update_started");
        }
    }

    @Override
    public GPrimitive post()
    {
        GPrimitive data = CoreFactory.createPrimitive(2);

        // The vector's entries are copied in order into a new array primitive, which is sent under
        // "metadata".
        GPrimitive metadata = CoreFactory.createPrimitive(1);

        int metadataSize = _metadata.size();
        for (int i = 0; i < metadataSize; ++i)
        {
            metadata.put(_metadata.elementAt(i));
        }

        data.put(H.str("metadata"), metadata);

        return data;
    }

    /**
     * Process response data
     *
     * @param responseData the response data
     */
    @Override
    public void process(GPrimitive responseData)
    {
        // The response body is not read. The listener gets back the same task object, and this
        // call does not change that task's local metadata.
        if (_listener != null)
        {
            _listener.complete(_task, null);
        }
    }

    /**
     * Method type of this call.
     *
     * @return the method type
     */
    @Override
    public int methodType()
    {
        return 2;
    }

    /**
     * Private state
     */
    private GTask _task;
    private GVector<GPrimitive> _metadata;
}
