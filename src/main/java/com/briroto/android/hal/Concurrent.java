package com.briroto.android.hal;

/**
 * Time and threading facts.
 */
public class Concurrent
{
    /**
     * How the platform runs in the background: 0 foreground only, 1 suspended when inactive, 2
     * keeps running. Android keeps running (foreground service).
     */
    public static int getBackgroundMode()
    {
        return 2;
    }

    /**
     * Wall-clock time in milliseconds.
     */
    public static long getTime()
    {
        return System.currentTimeMillis();
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
