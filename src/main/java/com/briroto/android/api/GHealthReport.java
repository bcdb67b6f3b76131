package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * The outcome of one health check.
 */
public interface GHealthReport extends GCommon
{
    /**
     * Returns the checked value: a bool or a long, depending on the check.
     */
    GPrimitive getValue();
}
