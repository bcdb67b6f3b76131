package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GPrimitive;

/**
 * Keeps the user's consent to location sharing, synced with the server.
 */
public interface GConsentManagerPrivate extends GEventSink
{
    void start(GBrirotoPrivate briroto);
    void stop();

    boolean hasConsent();
    String getConsentState();
    GPrimitive getProperties();
    void exemptFromConsent(boolean exempt);
    void grantConsent(String consentType, long partnerId);
    void revokeConsent(long partnerId);
    void syncWithServer();
}
