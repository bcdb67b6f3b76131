/*
 * Logs in to the account service: onPreProcess builds the login URL and a JSON body carrying the
 * username and password, onProcessResponse turns the reply into an access token and an absolute
 * expiry time, and onComplete reports either outcome to the request manager. onComplete reads the
 * _token and _error that onProcessResponse leaves behind, so it depends on running after it.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.HttpJob;

class LoginJob extends HttpJob
{
	public LoginJob(GRequestManager requestManager, String service, String username, String password)
	{
		_requestManager = requestManager;
		_baseUrl = service;
		_username = username;
		_password = password;
		_token = null;
		_error = null;
	}

	@Override
	public void onPreProcess()
	{
		// build the login url
		StringBuilder sb = new StringBuilder(256);
		// The parts are joined with no separators added, so the service and API version strings
		// must carry their own slashes.
		sb.append(Config.HTTPS());
		sb.append(_baseUrl);
		sb.append(Config.API_VERSION());
		sb.append("account/login?unique=true&client_id=");
		sb.append(Config.CLIENT_ID());
		String url = sb.toString();

		// login
		_httpConnection.setUrl(url);
		_httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));

		GPrimitive profile = CoreFactory.createPrimitive(2);
		profile.put(H.str("username"), _username);
		profile.put(H.str("password"), _password);

		GPrimitive body = CoreFactory.createPrimitive(2);
		body.put(H.str("type"), H.str("tracking"));
		body.put(H.str("profile"), profile);

		_httpConnection.setRequestMethod(2);
		_httpConnection.setRequestData(CoreTools.primitiveToString(body));
	}

	@Override
	public void onProcessResponse()
	{
		// Each early return leaves _token null, so onComplete reports failure; _error is set only
		// for an explicit "failure" result, so it may still be null then.
		if (!isSucceeded())
		{
			return;
		}

		String response = _httpConnection.getResponseDataString();
		if (null == response)
		{
			return;
		}

		Helpers.dumpPackets(response);

		GPrimitive packet = CoreTools.stringToPrimitive(response);
		if (null == packet)
		{
			return;
		}

		String result = packet.getString(H.str("result"));
		if (null == result)
		{
			return;
		}

		if (result.equals(H.str("failure")))
		{
			_error = packet.getString(H.str("error"));
			return;
		}

		GPrimitive resultBody = packet.get(H.str("body"));
		if (null == resultBody)
		{
			return;
		}

		// A body without access_token also leaves _token null and ends in failure.
		_token = resultBody.getString(H.str("access_token"));

		long expiresInSeconds = resultBody.getLong(H.str("expires_in"));
		// expires_in is multiplied by 1000 and added to Concurrent.getTime(), so 3600 gives that
		// time plus 3,600,000.
		_expireTime = Concurrent.getTime() + (expiresInSeconds * 1000);
	}

	@Override
	public void onComplete()
	{
		// The outcome depends only on whether a token was parsed, not on the HTTP status.
		if (null == _token)
		{
			_requestManager.loginFailed(_error);
		}
		else
		{
			_requestManager.loginSucceeded(_token, _expireTime);
		}
	}

	private GRequestManager _requestManager;
	private String _baseUrl;
	private String _username;
	private String _password;
	private long _expireTime;
	private String _token;
	private String _error;
}
