package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;

/**
 * A unit of work run by a GJobQueue. The queue calls the hooks in turn: onSchedule, onProcess
 * (on a worker thread), then onComplete or onAbort (on the handler when useHandler is true), and
 * onDetach when the job leaves the queue.
 */
public interface GJob extends GCommon
{
    void abort();
    boolean isAborted();
    void reset();

    void onSchedule(GJobQueue jobQueue, GHandler handler);
    void onProcess();
    void onComplete();
    void onAbort();
    void onRetry();
    void onDetach();
    boolean useHandler();
}
