package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Runs delayed tasks on the main handler and can cancel them.
 */
public interface GHandlerManager extends GCommon
{
    void postDelayed(Runnable task, long delay);
    void cancel(Runnable task);
    void setActive(boolean active);
    void stop();
}
