package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;

/**
 * Private string constants of the library. These are methods, not constants, so compare their
 * results by value.
 */
public interface GCP
{
    // Push type of an Apple VoIP device token (next to Platform.getPushType()'s "google" and
    // "kindleadm")
    static String PUSH_APPLE_VOIP() { return CoreFactory.createString("applevoip"); }
}
