package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * One argument passed when launching an external application.
 */
public interface GMethodArgument extends GCommon
{
}
