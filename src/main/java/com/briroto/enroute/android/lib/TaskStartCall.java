package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * API call to start a task
 *
 */
class TaskStartCall extends ApiCall
{
    /**
     * Construct the API call
     *
     * @param task the task to start
     * @param duration the duration to start with
     * @param listener the listener to call back when complete
     */
    public TaskStartCall(GTaskPrivate task, int duration, GApiCallListener listener)
    {
        _task = task;
        _duration = duration;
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
        // Example: task 9 with duration 3600000 gives "task/9/start?type=source&duration=3600000".
        return H.str("task/") + Helpers.toString(_task.getId()) + H.str("/start?type=source&duration=") + Helpers.toString(_duration);
    }

    /**
     * Process response data
     *
     * @param responseData the response data
     */
    @Override
    public void process(GPrimitive responseData)
    {
        // The response is parsed as an operation, and the listener receives that operation rather
        // than the task.
        Operation operation = new Operation(responseData);
        _listener.complete(operation, null);
    }

    /**
     * Private state
     */
    private GTaskPrivate _task;
    private int _duration;
}
