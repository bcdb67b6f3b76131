/*
 * Declares a store of long and string values by key, each read with a fallback value.
 */
package com.briroto.android.hal;

/**
 * Persistent key/value store.
 */
public interface GSharedPreferences
{
    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    void putLong(String key, long value);

    void putString(String key, String value);

    void remove(String key);
}
