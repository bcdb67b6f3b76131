package com.briroto.android.api;

/**
 * Hands location sharing over to another provider (such as an in-flight service) when one is
 * available.
 */
public interface GHandoffManager extends GEventSink
{
    /**
     * Returns the provider in use, or null.
     */
    GHandoffProvider getHandoffProvider();
}
