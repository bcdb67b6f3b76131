package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GTask;

/**
 * API call to set the phase
 *
 */
class TaskPhaseCall extends ApiCall
{
    /**
     * Construct the API call
     *
     * @param task the task whose phase is set
     * @param phase the phase to set
     * @param populateTicket true to populate ticket, false not to
     * @param listener the listener to call back when complete
     */
    public TaskPhaseCall(GTask task, String phase, boolean populateTicket, GApiCallListener listener)
    {
        _task = task;
        _phase = phase;
        _populateTicket = populateTicket;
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
        // Example: task 5, phase "live", populateTicket true gives
        // "task/5/phase_changed?phase=live&populate_ticket=true".
        return H.str("task/") + Helpers.toString(_task.getId()) + H.str("/phase_changed?phase=") + _phase + H.str("&populate_ticket=") +
                (_populateTicket ? "true" : "false");
    }

    /**
     * Process response data
     *
     * @param responseData the response data
     */
    @Override
    public void process(GPrimitive responseData)
    {
        // The response body is ignored; the listener gets back the same task.
        _listener.complete(_task, null);
    }

    /**
     * Private state
     */
    private GTask _task;
    private String _phase;
    private boolean _populateTicket;
}
