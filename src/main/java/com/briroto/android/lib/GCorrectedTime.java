package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Device clock corrected by the bias to the server time, plus platform state-change counters.
 */
public interface GCorrectedTime extends GCommon
{
    long getTime();
    void setServerTime(long serverTime);
    boolean isBiasSet();
    void flushBiasSetFlag();

    long getPlatformStartTime();
    long getLastStateChangeTime();
    int getStateChangesCount();
}
