/*
 * Default job with empty hooks that records the queue and handler it is scheduled with and keeps
 * an abort flag; subclasses override only the hooks they need. onSchedule binds the queue and
 * handler and clears the flag, and onDetach drops both references. abort only sets the flag, so
 * any reaction to it comes from code that checks isAborted.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

class BaseJob implements GJob
{
    /*-------------------*/
    /* Protected Members */
    /*-------------------*/

    protected GJobQueue _jobQueue = null;
    protected GHandler _handler;
    protected boolean _aborted = false;

    /*---------------*/
    /* Construction */
    /*---------------*/
    public BaseJob() {}

    /*------------------*/
    /* Public Functions */
    /*------------------*/
    @Override
    public void abort()
    {
        _aborted = true;
    }

    @Override
    public boolean isAborted()
    {
        return _aborted;
    }

    /*-------------------*/
    /* Protected Methods */
    /*-------------------*/
    @Override
    public void onDetach()
    {
        _jobQueue = null;
        _handler = null;
    }

    @Override
    public void onProcess() {}

    @Override
    public void onComplete() {}

    @Override
    public void onAbort() {}

    @Override
    public boolean useHandler()
    {
        return false;
    }

    @Override
    public void reset() {}

    @Override
    public void onSchedule(GJobQueue jobQueue, GHandler handler)
    {
        _jobQueue = jobQueue;
        _handler = handler;
        // Clearing the flag here lets a job that was aborted on an earlier run be scheduled again.
        _aborted = false;
    }

    @Override
    public void onRetry() {}
}
