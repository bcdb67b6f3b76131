package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GTask;

/**
 * Lists tasks belonging to the current Briroto user.
 *
 */
class TaskListCall extends ApiCall
{
    /**
     * Construct the API call
     *
     * @param listener the listener to call back when complete
     * @param lookbackTime start of the window for completed tasks, or 0
     * @param lookaheadTime end of the window for uncompleted tasks, or 0
     */
    public TaskListCall(GApiCallListener listener, long lookbackTime, long lookaheadTime)
    {
        // A value of zero or less disables that window; see url.
        _listener = listener;
        _finalLookbackTime = lookbackTime;
        _finalLookaheadTime = lookaheadTime;
    }

    /**
     * Get the URL to request
     *
     * @return the url
     */
    @Override
    public String url()
    {
        StringBuilder url = new StringBuilder(256);
        url.append("agent/self/tasks");

        // The lookback time takes precedence. When both times are positive, only completed tasks
        // from the lookback time on are requested and the lookahead time is ignored.
        if (_finalLookbackTime > 0)
        {
            // Ask for completed tasks from the lookback time on
            url.append("?sort_by=order&sort_mode=asc&state=completed&operations=true&from_ts=");
            url.append(Helpers.toString(_finalLookbackTime));
        }
        else if (_finalLookaheadTime > 0)
        {
            // Ask for uncompleted tasks due up to the lookahead time
            url.append("?sort_by=order&sort_mode=asc&state=not_completed&operations=true&time_field=due_time&to_ts=");
            url.append(Helpers.toString(_finalLookaheadTime));
        }
        else
        {
            // Just get all incomplete tasks
            url.append("?sort_by=order&sort_mode=asc&state=not_completed&operations=true");
        }

        return url.toString();
    }

    /**
     * Process the response data
     *
     * @param responseData the response data
     */
    @Override
    public void process(GPrimitive responseData)
    {
        // A response that is not an array reports failure. Each array element is parsed as a full
        // task JSON, and the tasks keep the server's order.
        if (responseData.getArray() != null)
        {
            GVector<GTask> tasks = new GVector<GTask>(responseData.size());
            CoreFactory.createPrimitive(1);
            for (GPrimitive taskJson : responseData.getArray())
            {
                tasks.addElement(new Task(taskJson));
            }
            _listener.complete(tasks, null);
        }
        else
        {
            _listener.failed(null);
        }
    }

    // Private state
    private long _finalLookbackTime;
    private long _finalLookaheadTime;
}
