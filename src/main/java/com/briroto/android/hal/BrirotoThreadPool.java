package com.briroto.android.hal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool for blocking work (sockets, HTTP, contacts).
 */
public class BrirotoThreadPool
{
    private static BrirotoThreadPool _instance;

    private final ExecutorService _executor;

    private BrirotoThreadPool()
    {
        final AtomicInteger count = new AtomicInteger();
        _executor = Executors.newCachedThreadPool(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "BrirotoPool-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static synchronized BrirotoThreadPool instance()
    {
        if (null == _instance)
        {
            _instance = new BrirotoThreadPool();
        }
        return _instance;
    }

    public Future<?> submit(Runnable task)
    {
        return _executor.submit(task);
    }
}
