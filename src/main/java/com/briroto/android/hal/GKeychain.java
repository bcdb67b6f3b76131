package com.briroto.android.hal;

/**
 * Secure store of string values by key.
 */
public interface GKeychain
{
    String load(String key, boolean global);

    boolean remove(String key, boolean global);

    boolean save(String key, String value, boolean global);
}
