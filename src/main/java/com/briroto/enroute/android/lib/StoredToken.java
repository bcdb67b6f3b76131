/*
 * Holds an authentication token with its expiration value and authentication mode; all three are
 * set only in the constructor and read through getters.
 */
package com.briroto.enroute.android.lib;

class StoredToken implements GStoredToken
{
	private String _token;
	private long _tokenExpiration;
	private int _authenticationMode;

	public StoredToken(String token, long tokenExpiration, int authenticationMode)
	{
		_token = token;
		_tokenExpiration = tokenExpiration;
		_authenticationMode = authenticationMode;
	}

	@Override
	public String getToken()
	{
		return _token;
	}

	@Override
	public long getTokenExpiration()
	{
		return _tokenExpiration;
	}

	@Override
	public int getAuthenticationMode()
	{
		return _authenticationMode;
	}
}
