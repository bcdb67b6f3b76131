package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GOrganization;

/**
 * API call to create a task
 *
 */
class TaskCreateCall extends ApiCall
{
    /**
     * Construct the API call
     *
     * @param taskData the task data, in format as required by the
     *                 server
     * @param organization the org the task will belong to
     * @param listener the listener to call back when complete
     */
    public TaskCreateCall(GPrimitive taskData, GOrganization organization, GApiCallListener listener)
    {
        _taskData = taskData;
        _organization = organization;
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
        // Example: org id 7 with agent_id 12 gives "org/7/create_task?agent_id=12". Without
        // agent_id the query part is left off.
        StringBuilder url = new StringBuilder(256);
        url.append("org/");
        url.append(Helpers.toString(_organization.getId()));
        url.append("/create_task");

        if (_taskData.hasKey(H.str("agent_id")))
        {
            long agentId = _taskData.getLong(H.str("agent_id"));
            url.append("?agent_id=");
            url.append(Helpers.toString(agentId));
        }

        return url.toString();
    }

    /**
     * Get the data to use for the POST request
     *
     * @return the POST data
     */
    @Override
    public GPrimitive post()
    {
        // Only these five fields go in the body. agent_id travels in the URL instead, and any
        // other keys in the task data are not sent.
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(H.str("description"), _taskData.getString(H.str("description")));
        data.put(H.str("due_time"), _taskData.getLong(H.str("due_time")));
        data.put(H.str("recipients"), _taskData.get(H.str("recipients")));
        data.put(H.str("destination"), _taskData.get(H.str("destination")));
        data.put(H.str("metadata"), _taskData.get(H.str("metadata")));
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
        // With no listener the response is ignored. A null response reports failure with no error
        // object; otherwise the response is parsed as a full task JSON.
        if (_listener != null) {
            if (responseData != null) {
                Task task = new Task(responseData);
                _listener.complete(task, null);
            }
            else {
                _listener.failed(null);
            }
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

    // Private state
    private GPrimitive _taskData;
    private GOrganization _organization;
}
