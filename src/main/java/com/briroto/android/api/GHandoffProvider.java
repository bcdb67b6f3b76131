package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A provider that location sharing can be handed over to.
 */
public interface GHandoffProvider extends GCommon
{
    String getProviderId();

    /**
     * Tells whether a handoff can happen now.
     */
    boolean isHandoffAvailable();

    /**
     * Tells whether the user has allowed the handoff.
     */
    boolean isHandoffAllowed();

    /**
     * Allows the handoff.
     */
    void allowHandoff();
}
