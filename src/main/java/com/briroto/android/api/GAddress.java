package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * The postal address of a point of interest.
 */
public interface GAddress extends GCommon
{
}
