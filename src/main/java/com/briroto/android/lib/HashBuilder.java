package com.briroto.android.lib;

/**
 * Folds values into one hash code. Each value is mixed on its own and the results are summed, so
 * the order of the values does not matter: objects whose keys enumerate in another order still
 * hash alike.
 */
class HashBuilder
{
    public HashBuilder()
    {
    }

    public void add(int value)
    {
        m_hash += mix(value);
    }

    public void add(long value)
    {
        m_hash += mix((int)(value ^ (value >>> 32)));
    }

    public void add(double value)
    {
        add(Double.doubleToLongBits(value));
    }

    public void addString(String value)
    {
        m_hash += mix((null == value) ? 0 : value.hashCode());
    }

    public int result()
    {
        return m_hash;
    }

    private static int mix(int value)
    {
        int h = value * 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    private int m_hash = 17;
}
