package com.briroto.android.lib;

import com.briroto.android.api.GRoutingRateCalculator;

/**
 * Library-side view of the routing rate calculator.
 */
public interface GRoutingRateCalculatorPrivate extends GRoutingRateCalculator
{
    void start(GBrirotoPrivate briroto);

    void stop();
}
