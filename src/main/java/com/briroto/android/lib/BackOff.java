package com.briroto.android.lib;

/**
 * Growing delay between reconnect attempts: one second at first, doubled on every call up to one
 * minute, until reset() after a successful connection.
 */
class BackOff
{
    public BackOff()
    {
        reset();
    }

    public long getNextBackOffMillis()
    {
        long delay = m_next;
        m_next = Math.min(m_next * 2, MAX_DELAY);
        return delay;
    }

    public void reset()
    {
        m_next = INITIAL_DELAY;
    }

    private static final long INITIAL_DELAY = 1000;
    private static final long MAX_DELAY = 60000;

    private long m_next;
}
