/*
 * Contract for authenticating and sending API calls. start takes an authentication mode, and login
 * accepts either username and password or a token with its time until expiration. Requests go
 * through addCall or invokeCall, and the interface also exposes a job queue with watchdog
 * start/stop, the base URL, pause state and the stored token.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.lib.GJobQueue;

public interface GRequestManager extends GCommon {
    public boolean start(int authenticationMode);
    public void stop();

    public void login(String username, String password);
    public void login(String token, long timeUntilExpiration);
    public void logout(int why);

    public void setAuthenticationMode(int authenticationMode);
    public int getAuthenticationMode();

    GJobQueue getJobQueue();

    /**
     * Outcome callbacks matching the login methods; loginSucceeded receives the same token and
     * time-until-expiration pair as the token login.
     */
    public void loginFailed(String description);
    public void loginSucceeded(String token, long timeUntilExpiration);
    public void logoutSucceeded(int why);

    public boolean isExpireTimeValid(long expiresIn);

    public void refreshUserAgent();

    public void addCall(GApiCall request);
    public void invokeCall(GApiCall request);

    public void startJobQueueWatchdog();
    public void stopJobQueueWatchdog();

    public String getBaseUrl();
    
    public void setBaseUrl(String baseUrl);

    public boolean isPaused();
    public void setPaused(final boolean paused);

    public boolean isStarted();
    public boolean isLoginNeeded();

    public GStoredToken getStoredToken();
}
