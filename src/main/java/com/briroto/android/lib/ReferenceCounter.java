/*
 * Counts references per key in a hashtable. A key appears on its first increment and is removed
 * when its count returns to zero, so keys() lists only keys with a positive count. addAll and
 * removeAll apply increment or decrement to each array element, and a duplicate element counts
 * once per occurrence.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;

import java.util.Enumeration;

class ReferenceCounter<T> implements GCommon
{
    public ReferenceCounter()
    {
        _counts = new GHashtable<T, Long>();
    }

    public void addAll(GArray<T> data)
    {
        int count = data.length();
        for (int i = 0; i < count; ++i)
        {
            increment(data.at(i));
        }
    }

    public void removeAll(GArray<T> data)
    {
        int count = data.length();
        for (int i = 0; i < count; ++i)
        {
            decrement(data.at(i));
        }
    }

    public int increment(T id)
    {
        Long value;

        // Get key
        value = _counts.get(id);

        // Increment and store value
        long count = (null == value) ? 1 : value + 1;
        _counts.put(id, count);

        return (int)count;
    }

    public int getCount(T id)
    {
        Long value = _counts.get(id);
        return (null == value) ? 0 : value.intValue();
    }

    public int decrement(T id)
    {
        // Get key
        Long value = _counts.get(id);
        if (null == value)
        {
            // An unknown key stays absent and reports -1, a value no stored count can produce, so
            // callers can tell it apart from a removal that returns 0.
            return -1;
        }

        // Decrement
        long count = value - 1;

        // If time to remove
        if (0 == count)
        {
            // Removing the key instead of storing zero keeps getCount at 0 and keeps the key out
            // of keys().
            _counts.remove(id);
        }
        else
        {
            // Otherwise update
            _counts.put(id, count);
        }

        return (int)count;
    }

    public void clearCounts()
    {
        _counts.clear();
    }

    public Enumeration<T> keys()
    {
        return _counts.keys();
    }

    //-----Member Variables-------------------------------------------------------------------------

    private GHashtable<T, Long> _counts;
}
