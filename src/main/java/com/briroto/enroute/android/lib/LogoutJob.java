/*
 * Sends a logout request authorized with the given token, then reports the stored reason to the
 * request manager.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.lib.HttpJob;

class LogoutJob extends HttpJob
{
	public LogoutJob(GRequestManager requestManager, String service, String token, int reason)
	{
		_requestManager = requestManager;
		_baseUrl = service;
		_token = token;
		_reason = reason;
	}

	@Override
	public void onPreProcess()
	{
		// build the logout url
		StringBuilder sb = new StringBuilder(256);
		sb.append(Config.HTTPS());
		sb.append(_baseUrl);
		sb.append(Config.API_VERSION());
		sb.append("account/logout");
		String url = sb.toString();

		// logout
		_httpConnection.setUrl(url);
		setAuthorization(_token);
	}

	@Override
	public void onComplete()
	{
		// Reports success with the constructor's reason without inspecting the response.
		_requestManager.logoutSucceeded(_reason);
	}

	private GRequestManager _requestManager;
	private String _baseUrl;
	private String _token;
	private int _reason;
}
