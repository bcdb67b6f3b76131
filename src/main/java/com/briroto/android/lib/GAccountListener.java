/*
 * Reports creation and login outcomes. Creation yields credentials, a failure with a reason and a
 * server error, or a retry request carrying a GPrimitive. Login yields a token and refresh rate,
 * or a failure.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Told by a GAccountManager how account creation and login went.
 */
public interface GAccountListener extends GCommon
{
    void accountCreated(String accountName, String accountPassword);
    void failedToCreate(boolean fatal, int reason, GServerError error);
    void retryAccountCreate(GPrimitive request);

    void loggedIn(String accessToken, long refreshRate);
    void failedToLogin(int reason, GServerError error);
}
