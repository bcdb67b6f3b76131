/*
 * Declares a lock that is taken with block and released with unblock.
 */
package com.briroto.android.hal;

/**
 * Re-entrant lock.
 */
public interface GMutex
{
    void block();

    void unblock();
}
