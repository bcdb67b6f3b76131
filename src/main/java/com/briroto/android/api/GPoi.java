package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A point of interest saved by the user.
 */
public interface GPoi extends GCommon
{
}
