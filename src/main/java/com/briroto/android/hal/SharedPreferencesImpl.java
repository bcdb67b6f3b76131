/*
 * Stores long and string values under string keys in one named Android SharedPreferences file, so
 * they persist across app restarts. Reads pass the caller's default through for missing keys, and
 * each write or removal uses its own editor and commits at once.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPreferencesImpl implements GSharedPreferences
{
    public SharedPreferencesImpl(Context context)
    {
        // Mode 0 is Context.MODE_PRIVATE, the private mode for this app's preferences file.
        prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
    }

    @Override
    public long getLong(String key, long defaultValue)
    {
        return prefs.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue)
    {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public void putLong(String key, long value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        // commit() writes synchronously and returns a boolean that is ignored here, so a failed
        // write goes unreported.
        editor.commit();
    }

    @Override
    public void putString(String key, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void remove(String key)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public static final String PREFERENCES_NAME = "com.briroto.android.v2." + "preferences";

    private SharedPreferences prefs;
}
