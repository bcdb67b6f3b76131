package com.briroto.android.hal;

import com.briroto.android.core.GArray;

import java.util.Collection;
import java.util.Vector;

/**
 * Vector that is also a GArray.
 */
public class GVector<T> extends Vector<T> implements GArray<T>
{
    public GVector()
    {
        super();
    }

    public GVector(int capacity)
    {
        // A zero or negative size falls back to the default capacity.
        super(capacity > 0 ? capacity : 10);
    }

    public GVector(Collection<? extends T> source)
    {
        super(source);
    }

    @Override
    public int length()
    {
        return size();
    }

    @Override
    public T at(int i)
    {
        return elementAt(i);
    }

    @Override
    @SuppressWarnings("unchecked")
    public GVector<T> clone()
    {
        // Shallow copy: the elements themselves are shared.
        return (GVector<T>)super.clone();
    }

    @Override
    public void removeRange(int fromIndex, int toIndex)
    {
        super.removeRange(fromIndex, toIndex);
    }
}
