package com.briroto.enroute.android;

/**
 * auto-generated class, remain empty.
 */
public final class R
{
	// prevent instantiation
	private R()
	{
	}
}
