package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * An event delivered later on the Briroto handler.
 */
public interface GEvent extends GCommon
{
    void send(GBriroto briroto);
}
