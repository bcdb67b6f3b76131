package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.GPrimitive;

/**
 * One input of the data rate calculator: the location and post rates it wants for its state.
 */
public interface GDataRateModule extends GEventListener
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setConfig(GPrimitive config);

    String getModuleName();
    int getLocationRate();
    int getPostRate();
    boolean isStrict();
}
