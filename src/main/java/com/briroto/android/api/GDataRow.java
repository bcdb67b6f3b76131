package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * One data property of a ticket, set by a partner.
 */
public interface GDataRow extends GCommon
{
    long getPartnerId();

    String getName();

    GPrimitive getValue();
}
