/*
 * Read-only view of a saved token: its authentication mode, token string and expiration value.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;

public interface GStoredToken extends GCommon
{
    public int getAuthenticationMode();
    public String getToken();
    public long getTokenExpiration();
}
