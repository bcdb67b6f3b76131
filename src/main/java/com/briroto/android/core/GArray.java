/*
 * Read-only indexed sequence that can be walked by index, by Enumeration, or by for-each.
 */
package com.briroto.android.core;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Read-only indexed sequence.
 */
public interface GArray<T> extends Iterable<T>
{
    int length();

    T at(int i);

    Enumeration<T> elements();

    @Override
    Iterator<T> iterator();

    GArray<T> clone();
}
