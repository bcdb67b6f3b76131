package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GSemaphore;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Job queue served by a fixed set of worker threads. Pending jobs are guarded by _lock and counted
 * by _jobSemaphore, one permit per addJob. Jobs waiting to retry sit in _retryQueue on handler
 * timers, and those timers only run while the queue is active.
 */
class BackgroundJobQueue implements GJobQueue
{
    /**
     * Constructor.
     */
    public BackgroundJobQueue(GHandler handler)
    {
        // Save handler
        _handler = handler;

        // Inactive only when the background mode is 1
        _backgroundActive = (1 != Concurrent.getBackgroundMode());

        // Initialize retry data structures
        _retryQueue = new GVector<RetryEntry>();
    }

    /**
     * Retries job or aborts immediately.
     */
    private void retryOrAbort(GJob job)
    {
        // If not already aborted
        boolean abort = job.isAborted();
        // The abort flag is read again after onRetry, because onRetry itself may abort the job. A
        // job that stays alive goes back to pending; otherwise onAbort runs here.
        if (!abort)
        {
            // Allow job to adjust any internal state for retry
            job.onRetry();

            // If not aborted...
            abort = job.isAborted();
            if (!abort)
            {
                // Re-submit job
                addJob(job);
                return;
            }
        }

        // Abort if requested
        if (abort)
        {
            job.onAbort();
            return;
        }
    }

    /**
     * Adds job to queue.
     */
    public void addJob(GJob job)
    {
        // The job is in the list before the permit is released, so a worker woken by the permit
        // finds it there.
        try
        {
            // Add job
            _lock.block();
            _pendingJobs.addElement(job);
            _lock.unblock();

            // Signal
            _jobSemaphore.notify(1);
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }
    }

    //-----GJobQueue--------------------------------------------------------------------------------

    /**
     * Returns parent handler.
     */
    public GHandler getHandler()
    {
        return _handler;
    }

    /**
     * Returns number of jobs waiting for retry.
     */
    public int getRetryQueueLength()
    {
        return _retryQueue.size();
    }

    /**
     * Handles retry for a waiting job.
     */
    public void handleRetry(GCommon data)
    {
        // Make sure we are running
        if (!isRunning() || isExiting() || !_backgroundActive)
        {
            // Nothing to do, so simply bail
            return;
        }

        // Streamline
        RetryEntry entry = (RetryEntry)data;

        // Remove from queue
        try
        {
            // Lock and do work
            _lock.block();
            // Only reached while running, not exiting and active. Otherwise the entry stays queued
            // for setActive(true), retryAll or stop to handle.
            _retryQueue.removeElement(entry);
            _lock.unblock();
        }
        catch (Exception ex)
        {
            // We should never get here...
            Debug.ex(ex, true);
        }

        // Try to retry
        retryOrAbort(entry.getJob());
    }

    /**
     * Returns a value identifying if the queue is shutting down.
     */
    public boolean isExiting()
    {
        return _exiting;
    }

    /**
     * Returns a value identifying if the queue is running.
     */
    public boolean isRunning()
    {
        // Running means at least one worker thread exists, so start(0) leaves the queue not
        // running.
        return (_threads.size() > 0);
    }

    /**
     * Pop's the next job to run.
     */
    public GJob pop()
    {
        // Retrieve the next job (do not use timeout!)
        _jobSemaphore.acquire();

        // Make sure we are not exiting
        if (isExiting())
        {
            // Just bail silently
            return null;
        }

        // A permit can arrive with an empty pending list, so job may stay null and the caller gets
        // null.
        GJob job = null;
        try
        {
            _lock.block();
            try
            {
                // The job moves from pending to active and is given its queue and handler, all
                // under one lock.
                if (_pendingJobs.size() > 0)
                {
                    // Get the first available
                    job = _pendingJobs.elementAt(0);

                    // Remove from list
                    _pendingJobs.removeElementAt(0);

                    // Add to active list
                    _activeJobs.addElement(job);

                    // Notify the job that it is scheduled
                    job.onSchedule(Helpers.wrapThis(this), _handler);
                }
            }
            finally
            {
                _lock.unblock();
            }
        }
        catch (Exception ex)
        {
            // We should never get here...
            Debug.ex(ex, true);
        }

        // If null then return null
        if (job == null)
        {
            return null;
        }

        // Did we get one?
        return job;
    }

    /**
     * Removes job from queue.
     */
    public boolean removeJob(GJob job)
    {
        // Only the active list is touched; a job still pending or waiting for retry is left where
        // it is. The result is always false.
        try
        {
            // Remove job from active list
            _lock.block();
            _activeJobs.removeElement(job);
            _lock.unblock();
        }
        catch (Exception ex)
        {
            // Show debug warning
            Debug.ex(ex, true);
        }

        // Return false for simplicity of use for sub-classes
        return false;
    }

    /**
     * Retries any waiting jobs.
     */
    public void retryAll(boolean ignoreTimer)
    {
        // While active, waiting jobs are retried by their timers
        if (_backgroundActive)
        {
            // While active, every entry has a live timer that calls handleRetry, so retrying it
            // here as well would run the job twice.
            return;
        }

        // Process all pending retries
        Enumeration<RetryEntry> e = _retryQueue.elements();
        while (e.hasMoreElements())
        {
            // Streamline
            RetryEntry entry = e.nextElement();

            // Cancel timer
            _handler.cancel(entry);

            // Retry job
            GJob job = entry.getJob();
            if (ignoreTimer)
            {
                job.reset();
            }

            // retryOrAbort re-adds jobs through addJob, which never touches _retryQueue. This
            // enumeration is therefore not disturbed, and the list is cleared once at the end.
            retryOrAbort(job);
        }

        // Clear the retry list
        _retryQueue.removeAllElements();
    }

    /**
     * Retries a job after a specific amount of time.
     */
    public void retryDelayed(GJob job, long retryInterval)
    {
        // Remember whether a timer may be started
        boolean retry = _backgroundActive;

        // Add job to retry queue
        RetryEntry entry = new DelayedRetry(Helpers.wrapThis(this), job);
        // The entry is queued even when no timer is started. The wrapped queue inside the entry
        // routes the timer's run() to handleRetry.
        _retryQueue.addElement(entry);

        // Only start the timer while active; otherwise setActive() re-adds the job
        if (retry)
        {
            // Start timer
            _handler.postDelayed(entry, retryInterval);
        }
    }

    /**
     * Sets whether or not job processing is active.
     */
    public void setActive(boolean active)
    {
        // Only applies when the background mode is 1
        if (1 != Concurrent.getBackgroundMode())
        {
            // In other modes _backgroundActive stays true from the constructor and this call has
            // no effect.
            return;
        }

        // Did value change?
        if (active != _backgroundActive)
        {
            // Store new value
            _backgroundActive = active;

            // If active...
            if (active)
            {
                // Process all pending retries
                Enumeration<RetryEntry> e = _retryQueue.elements();
                // No timer is pending for these entries, so each waiting job is re-added at once
                // rather than after its delay.
                while (e.hasMoreElements())
                {
                    // Retry job
                    GJob job = e.nextElement().getJob();

                    // If not something we should abort...
                    if (!job.isAborted())
                    {
                        // Re-add
                        addJob(job);
                    }
                    else
                    {
                        // Abort job
                        job.onAbort();
                    }
                }

                // Clear the retry list
                _retryQueue.removeAllElements();
            }
            else
            {
                // If not active, cancel any pending retries
                Enumeration<RetryEntry> retryEnum = _retryQueue.elements();
                // Entries stay in _retryQueue and only their timers stop, so setActive(true) can
                // re-add them later.
                while (retryEnum.hasMoreElements())
                {
                    RetryEntry entry = retryEnum.nextElement();
                    _handler.cancel(entry);
                }
            }
        }
    }

    /**
     * Starts the queue's threads.
     */
    public boolean start(int maxThreads)
    {
        // Are we already running?
        if (!_threads.isEmpty())
        {
            // A second start without a stop in between is refused.
            return false;
        }

        // Not in the process of exiting
        _exiting = false;

        // Start threads
        for (int i=0; i<maxThreads; ++i)
        {
            // Create and run thread
            Runnable runner = new JobQueueWorker(Helpers.wrapThis(this), _handler);
            // Each worker gets the wrapped queue and the handler. A maxThreads of zero or less
            // starts none but still returns true.
            Thread thread = HalFactory.createThread(runner);
            thread.start();

            // Store thread so we can shut it down later
            _threads.addElement(thread);
        }

        return true;
    }

    /**
     * Stops all threads in queue.
     */
    public void stop(boolean block)
    {
        // Init vars
        _exiting = true;

        // Remove held jobs
        try
        {
            // Abort pending jobs
            _lock.block();
            try
            {
                // Pending and active jobs get abort(), but retry-waiting jobs get onAbort()
                // directly. Their timers are cancelled first.
                Enumeration<GJob> e = _pendingJobs.elements();
                while (e.hasMoreElements())
                {
                    e.nextElement().abort();
                }
                _pendingJobs.removeAllElements();

                // Abort active jobs as well
                e = _activeJobs.elements();
                while (e.hasMoreElements())
                {
                    e.nextElement().abort();
                }
                _activeJobs.removeAllElements();

                // Abort any waiting for retry
                Enumeration<RetryEntry> retryEnum = _retryQueue.elements();
                while (retryEnum.hasMoreElements())
                {
                    RetryEntry entry = retryEnum.nextElement();
                    _handler.cancel(entry);
                    entry.getJob().onAbort();
                }
                _retryQueue.removeAllElements();
            }
            finally
            {
                _lock.unblock();
            }
        }
        catch (Exception ex)
        {
            // We should never get here...
            Debug.ex(ex, true);
        }

        // Notify all threads
        int count = _threads.size();
        if (count != 0)
        {
            // One permit per thread, so every worker blocked in pop wakes and gets null.
            _jobSemaphore.notify(count);

            // Wait for threads to die
            if (block)
            {
                // join has no timeout, so stop(true) called from one of these worker threads would
                // wait on itself forever.
                Enumeration<Thread> e = _threads.elements();
                while (e.hasMoreElements())
                {
                    try
                    {
                        // Simply join to make sure thread is gone
                        e.nextElement().join();
                    }
                    catch (Exception ex)
                    {
                        // Log minor warning
                        Debug.ex(ex, true);
                    }
                }
            }

            // Clear all threads from the vector
            _threads.removeAllElements();
        }
    }

    /**
     * Tries to add job to queue (if async == true, add job occurs asynchronously).
     */
    public void addJob(GJob job, boolean async)
    {
        // If asynchronous...
        if (async)
        {
            // The job is added later on the handler's thread through AddJobTask.
            _handler.post(new AddJobTask(Helpers.wrapThis(this), job));
        }
        else
        {
            // No, just add it
            addJob(job);
        }
    }

    //-----Inner Classes----------------------------------------------------------------------------

    /**
     * Empty base class for retries.
     */
    private class RetryEntry implements Runnable, GCommon
    {
        /**
         * Returns job handled by retry.
         */
        public GJob getJob()
        {
            // The base entry holds no job; only DelayedRetry entries are ever put in _retryQueue.
            return null;
        }

        /**
         * Does nothing.
         */
        public void run() {}
    }

    /**
     * Delayed retry class.
     */
    private class DelayedRetry extends RetryEntry
    {
        /**
         * Constructor.
         */
        public DelayedRetry(GJobQueue queue, GJob job)
        {
            _queue = queue;
            _job = job;
        }

        /**
         * Do retry.
         */
        public void run()
        {
            // Call
            _queue.handleRetry(Helpers.wrapThis(this));
        }

        /**
         * Returns job handled by retry.
         */
        public GJob getJob()
        {
            return _job;
        }

        private GJobQueue _queue;
        private GJob _job;
    }

    /**
     * Task used to add job asynchronously.
     */
    private class AddJobTask implements Runnable
    {
        public AddJobTask(GJobQueue queue, GJob job)
        {
            _queue = queue;
            _job = job;
        }

        public void run()
        {
            // Call back
            _queue.addJob(_job);
        }

        private GJobQueue _queue;
        private GJob _job;
    }

    //-----Member Variables-------------------------------------------------------------------------

    private boolean _exiting = false;
    /**
     * Permits count added jobs plus the wake-ups released by stop.
     */
    private GSemaphore _jobSemaphore = HalFactory.createSemaphore();
    private GVector<Thread> _threads = new GVector<Thread>();
    private GHandler _handler;
    private GVector<RetryEntry> _retryQueue;
    /**
     * Guards _pendingJobs and _activeJobs, and the remove in handleRetry.
     */
    private GMutex _lock = HalFactory.createMutex();
    private GVector<GJob> _pendingJobs = new GVector<GJob>();
    private GVector<GJob> _activeJobs = new GVector<GJob>();
    /**
     * Always true unless the background mode is 1; only setActive changes it after construction.
     */
    private boolean _backgroundActive;
}
