/*
 * An event sink with start and stop, a call to claim a pairing code, and success and failure
 * callbacks for both getting a code and pairing, with each failure carrying a GServerError.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GServerError;

/**
 * Pairs this device with another through a pairing code.
 */
public interface GPairingManagerPrivate extends GEventSink
{
    void start(GBrirotoPrivate briroto);
    void stop();

    boolean claimPairingCode(String pairingCode);
    void getCodeSucceeded(String code);
    void getCodeFailed(GServerError error);
    void pairingSucceeded(String code);
    void pairingFailed(GServerError error);
}
