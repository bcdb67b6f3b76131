package com.briroto.android.hal;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches exceptions no thread handled: each is written out and given to handle(), then passed
 * on to the handler that was installed before.
 */
public abstract class ErrorReporterBase
{
    public ErrorReporterBase()
    {
        _previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {
                try
                {
                    StringWriter writer = new StringWriter();
                    writer.append("Thread: ").append(thread.getName()).append('\n');
                    throwable.printStackTrace(new PrintWriter(writer));
                    handle(writer.toString());
                }
                catch (Throwable ignore)
                {
                }
                if (null != _previous)
                {
                    _previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * Called with the stack trace of an uncaught exception.
     */
    public abstract void handle(String error);

    private final Thread.UncaughtExceptionHandler _previous;
}
