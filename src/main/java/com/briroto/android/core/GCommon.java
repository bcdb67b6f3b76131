package com.briroto.android.core;

/**
 * Common base of the SDK's objects and listeners.
 */
public interface GCommon
{
}
