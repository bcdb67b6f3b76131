package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * One contact entry of a person (phone, email or postal address).
 */
public interface GContact extends GCommon
{
    int getType();

    String getNormalizedAddress();
}
