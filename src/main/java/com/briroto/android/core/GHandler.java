package com.briroto.android.core;

/**
 * Runs tasks on the thread that owns the handler.
 */
public interface GHandler
{
    boolean isMainThread();

    void post(Runnable task);

    void postDelayed(Runnable task, long delay);

    void cancel(Runnable task);
}
