/*
 * Defers Runnables through a GHandler while keeping each pending task's absolute due time, so
 * scheduling can pause and resume. postDelayed wraps the task, records the wrapper's due time and
 * the task's wrapper, and posts to the handler only while active. setActive(false) cancels the
 * posts but keeps the records, and setActive(true) reposts the remaining delay or runs overdue
 * tasks at once. Every wrapper runs through runScheduled, which runs the task only while its
 * record still exists.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class HandlerManagerImpl implements GHandlerManager
{
    /**
     * Sends the handler callback through runScheduled, so tasks cancelled or stopped after posting
     * do not run.
     */
    private static class ScheduledRunnable implements Runnable
    {
        public ScheduledRunnable(HandlerManagerImpl manager, Runnable task)
        {
            m_manager = manager;
            m_task = task;
        }

        @Override
        public void run()
        {
            m_manager.runScheduled(Helpers.wrapThis(this), m_task);
        }

        private HandlerManagerImpl m_manager;
        private Runnable m_task;
    };

    // Constructor(s)
    public HandlerManagerImpl(GHandler handler)
    {
        m_handler = handler;
        // Wrapper to absolute due time.
        m_scheduledTimes = new GHashtable<Runnable, Long>();
        // Caller's task to its newest wrapper, which lets cancel find what was posted.
        m_wrappers = new GHashtable<Runnable, Runnable>();
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GHandlerManager#setActive(boolean)
     */
    @Override
    public void setActive(boolean active)
    {
        m_active = active;

        if (m_active) {
            // Schedule everything
            GVector<Runnable> toRun = new GVector<Runnable>(m_scheduledTimes.size());
            Enumeration<Runnable> keys = m_scheduledTimes.keys();
            while (keys.hasMoreElements()) {
                Runnable task = keys.nextElement();
                long runAt = m_scheduledTimes.get(task);
                long time = Concurrent.getTime();
                // Example: due at 5000 with the time at 4200 reposts with delay 800; due at 4000
                // runs now.
                if (runAt > time) {
                    m_handler.postDelayed(task, runAt - time);
                } else {
                    toRun.addElement(task);
                }
            }

            // Run for each
            int count = toRun.size();
            // Overdue tasks are collected first, so the removal in runScheduled does not happen
            // while m_scheduledTimes is being enumerated.
            for (int i = 0 ; i < count ; ++i) {
                Runnable task = toRun.elementAt(i);
                task.run();
            }
        } else {
            // Cancel everything
            Enumeration<Runnable> keys = m_scheduledTimes.keys();
            while (keys.hasMoreElements()) {
                Runnable task = keys.nextElement();
                // Only the handler posts are cancelled; the due times stay so that reactivation
                // can repost them.
                m_handler.cancel(task);
            }
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GHandlerManager#stop()
     */
    @Override
    public void stop()
    {
        Enumeration<Runnable> keys = m_scheduledTimes.keys();
        while (keys.hasMoreElements()) {
            Runnable task = keys.nextElement();
            m_handler.cancel(task);
        }

        m_scheduledTimes.clear();
        m_wrappers.clear();
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GHandlerManager#postDelayed(java.lang.Runnable, long)
     */
    @Override
    public void postDelayed(Runnable task, long delay)
    {
        ScheduledRunnable wrapper = new ScheduledRunnable(Helpers.wrapThis(this), task);
        m_scheduledTimes.put(wrapper, Concurrent.getTime() + delay);
        // Posting the same task again replaces this entry, but the older wrapper stays scheduled
        // and still runs, and cancel then reaches only the newest wrapper.
        m_wrappers.put(task, wrapper);
        if (m_active) {
            m_handler.postDelayed(wrapper, delay);
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.briroto.android.lib.GHandlerManager#cancel(java.lang.Runnable)
     */
    @Override
    public void cancel(Runnable task)
    {
        Runnable wrapper = m_wrappers.get(task);
        if (wrapper == null) {
            return;
        }

        m_scheduledTimes.remove(wrapper);
        m_wrappers.remove(task);
        m_handler.cancel(wrapper);
    }


    protected void runScheduled(Runnable wrapper, Runnable task)
    {
        // A wrapper already removed by cancel or stop, or already run, does nothing even if the
        // handler fires it.
        if (!m_scheduledTimes.containsKey(wrapper)) {
            return;
        }

        m_scheduledTimes.remove(wrapper);
        // A newer wrapper for the same task stays registered when an older one fires.
        if (wrapper.equals(m_wrappers.get(task))) {
            m_wrappers.remove(task);
        }
        task.run();
    }


    private GHandler m_handler;
    private GHashtable<Runnable, Long> m_scheduledTimes;
    private GHashtable<Runnable, Runnable> m_wrappers;
    private boolean m_active;
}
