/*
 * An array that also gives its final element directly through getLast.
 */
package com.briroto.android.core;

public interface GList<T> extends GArray<T>
{
    T getLast();
}
