/*
 * Stores keychain strings in a private SharedPreferences file named by PREFS_NAME, opened once in
 * the constructor. load, save and remove all ignore the global flag. save and remove write
 * synchronously with commit() and return true whatever it reports.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPrefsKeychain implements GKeychain
{
	public static final String PREFS_NAME = "com.briroto.android.v2.keychain";

	public SharedPrefsKeychain(Context context)
	{
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		m_prefs = context.getSharedPreferences(PREFS_NAME, 0);
	}

	// GKeyChain
	/**
	 * @{inheritDoc}
	 */
	@Override
	public String load(String key, boolean global)
	{
		return m_prefs.getString(key, null);
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public boolean remove(String key, boolean global)
	{
		SharedPreferences.Editor editor = m_prefs.edit();
		editor.remove(key);
		editor.commit();
		return true;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public boolean save(String key, String value, boolean global)
	{
		SharedPreferences.Editor editor = m_prefs.edit();
		editor.putString(key, value);
		editor.commit();
		return true;
	}

    private SharedPreferences m_prefs;
}
