package com.briroto.android.hal;

/**
 * Counting semaphore.
 */
public interface GSemaphore
{
    /**
     * Waits for a permit and takes it.
     */
    void acquire();

    /**
     * Releases count permits.
     */
    void notify(int count);
}
