package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Queue of background jobs run on worker threads, with delayed retries.
 */
public interface GJobQueue extends GCommon
{
    boolean start(int maxThreads);
    void stop(boolean block);
    void setActive(boolean active);

    void addJob(GJob job);
    void handleRetry(GCommon data);
    void retryAll(boolean ignoreTimer);
    void retryDelayed(GJob job, long retryInterval);
}
