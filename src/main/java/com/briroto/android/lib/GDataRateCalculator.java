package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Picks the location and post rates from its rate modules.
 */
public interface GDataRateCalculator extends GCommon
{
    void setEnabled(boolean enabled);

    int getLocationRate(boolean update);
    int getPostRate();
    int getPostRate(boolean update);
    boolean isServerPostRateHigh();
}
