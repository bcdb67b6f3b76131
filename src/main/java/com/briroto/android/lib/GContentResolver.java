package com.briroto.android.lib;

/**
 * Loads a URI through the first registered provider that matches it.
 */
public interface GContentResolver extends GContentProvider
{
    void registerProvider(GContentProvider provider);
}
