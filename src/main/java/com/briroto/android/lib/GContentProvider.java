package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Loads the content a URI names, for the URIs it matches.
 */
public interface GContentProvider extends GCommon
{
    boolean isMatches(GUri uri);

    GCommon load(GUri uri);

    void stop();
}
