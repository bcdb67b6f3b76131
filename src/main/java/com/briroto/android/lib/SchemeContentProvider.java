/*
 * Base content provider that claims a URI when its scheme equals the one a subclass set through
 * setScheme; stopping does nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

abstract class SchemeContentProvider implements GContentProvider
{
    @Override
    public boolean isMatches(GUri uri)
    {
        return Helpers.safeEquals(_scheme, uri.getScheme());
    }

    @Override
    public void stop()
    {
    }

    protected void setScheme(String scheme)
    {
        _scheme = scheme;
    }

    private String _scheme;
}
