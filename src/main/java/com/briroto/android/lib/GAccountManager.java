package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Creates the device account and exchanges its credentials for an access token. Results go to
 * the GAccountListener.
 */
public interface GAccountManager extends GCommon
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setAccountListener(GAccountListener listener);

    boolean create(String apiKey);
    boolean login(String apiKey, String accountName, String accountPassword);
}
