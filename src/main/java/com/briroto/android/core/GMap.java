/*
 * Read-only map: get looks up a value, and keys enumerates the keys.
 */
package com.briroto.android.core;

import java.util.Enumeration;

public interface GMap<K, V>
{
    V get(Object key);

    Enumeration<K> keys();
}
