package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * The parts of a parsed URI. Port and query are null when the URI has none.
 */
public interface GUri extends GCommon
{
    String getScheme();

    String getHost();

    String getPort();

    String getPath();

    String getQuery();
}
