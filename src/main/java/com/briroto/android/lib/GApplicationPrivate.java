package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * An external application and how it is installed and launched.
 */
public interface GApplicationPrivate extends GCommon
{
}
