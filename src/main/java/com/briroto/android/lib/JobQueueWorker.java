package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

/**
 * One worker thread of a BackgroundJobQueue. It takes jobs off the queue until the queue exits,
 * runs onProcess on this thread and then finishes the job: on the handler when the job asks for it
 * (useHandler), otherwise right here. Finishing means leaving the active list, onAbort for an
 * aborted job or onComplete otherwise, and last onDetach.
 */
class JobQueueWorker implements Runnable
{
    public JobQueueWorker(BackgroundJobQueue queue, GHandler handler)
    {
        m_queue = queue;
        m_handler = handler;
    }

    @Override
    public void run()
    {
        while (!m_queue.isExiting())
        {
            // Blocks until a job is added or the queue stops; null means nothing to do.
            GJob job = m_queue.pop();
            if (null == job)
            {
                continue;
            }

            try
            {
                if (!job.isAborted())
                {
                    job.onProcess();
                }
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }

            // The worker does not wait for a posted finish, so stopping the queue from the handler
            // can never wait on a worker that waits on the handler.
            FinishTask finish = new FinishTask(m_queue, job);
            if (job.useHandler())
            {
                m_handler.post(finish);
            }
            else
            {
                finish.run();
            }
        }
    }

    private static class FinishTask implements Runnable
    {
        public FinishTask(BackgroundJobQueue queue, GJob job)
        {
            m_queue = queue;
            m_job = job;
        }

        @Override
        public void run()
        {
            m_queue.removeJob(m_job);
            try
            {
                if (m_job.isAborted())
                {
                    m_job.onAbort();
                }
                else
                {
                    m_job.onComplete();
                }
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
            m_job.onDetach();
        }

        private BackgroundJobQueue m_queue;
        private GJob m_job;
    }

    private BackgroundJobQueue m_queue;
    private GHandler m_handler;
}
