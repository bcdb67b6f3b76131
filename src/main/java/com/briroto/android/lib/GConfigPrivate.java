/*
 * Library-side configuration, loaded for a context, prefix, server URL and API key. It stores the
 * current account, device id and access token, and holds logging levels. It also carries feature
 * flags and settings that only the library reads or sets.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

/**
 * Library-side view of the configuration: the stored account, token and device id, and the
 * settings only the library reads or sets.
 */
public interface GConfigPrivate extends GConfig
{
    void load(GContextHolder contextHolder, String prefix, String url, String apiKey);

    // Account and session

    GPrimitive getCurrentAccount();
    /**
     * Credentials are a name and password pair, the same pair GAccountListener.accountCreated
     * delivers and GAccountManager.login takes.
     */
    void saveCurrentAccount(String accountName, String accountPassword);
    GPrimitive getAccounts();
    String getDeviceId();
    void saveCurrentDeviceId(String deviceId);
    String getAccessToken();
    /**
     * Takes the token with the refresh rate that GAccountListener.loggedIn reports;
     * forgetAccessToken is the clearing counterpart.
     */
    void saveAccessToken(String accessToken, long refreshRate);
    void forgetAccessToken();
    /**
     * Reports a change of config version as a boolean; getGetRate is a separate long value.
     */
    boolean hasConfigVersionChanged();
    long getGetRate();

    // Logging

    void setDebugLevel(String debugLevel);
    void setFileLevel(String fileLevel);
    void setRemoteLoggingEnabled(boolean enabled);

    // Settings

    void allowSpeedSharing(boolean allow);
    boolean areAccountsLinked();
    void setAccountsLinked(boolean linked);
    boolean hasCardBeenCreated();
    void setCardCreated(boolean created);
    void setCardsEnabled(boolean enabled);
    void setEnterpriseFlag(boolean enterprise);
    void setExpireOnArrival(int expireOnArrival);
    void setXoaProfile(GPrimitive profile);
    /**
     * Several settings below come as boolean getter and setter pairs. The remaining flags have
     * only a getter or only a setter here.
     */
    boolean shouldAppendToVisibleTicketsOnly();
    void setAppendToVisibleTicketsOnly(boolean visibleOnly);
    boolean shouldForceRefresh();
    void setForceRefresh(boolean forceRefresh);
    boolean isAccuracyPluggedHigh();
    boolean isAccuracyStationaryLow();
    boolean isInvitePollPushEnabled();
    boolean isPremiumInvitesEnabled();
    boolean useBrirotoProximity();
}
