/*
 * Builds a request that posts a JSON object with one address field to
 * users/self/linked_accounts/<encoded id>/refresh_address. process() then passes the result to the
 * listener: response and extra when the status is "ok", the error code otherwise.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class LinkedAccountRefreshRequest extends Request
{
	public LinkedAccountRefreshRequest(ResponseListener listener, String linkedAccountId, String address)
	{
		this.listener = listener;
		this.linkedAccountId = linkedAccountId;
		this.address = address;
	}

	@Override
	public boolean url(StringBuilder url)
	{
		url.append("users/self/linked_accounts/");
		// The ID is URL-encoded because it forms a path segment; the address travels in the body
		// instead.
		url.append(Helpers.urlEncode(linkedAccountId));
		url.append("/refresh_address");
		return false;
	}
	
	@Override
	public int methodType()
	{
		return 2;
	}
	
	@Override
	public String post()
	{
		GPrimitive data = new Primitive(2);
		data.put(Helpers.staticString("address"), address);

		return JsonSerializer.toString(data);
	}
	
	@Override
	public boolean process()
	{
		// Returns true only for status "ok"; the return value is the same whether or not a
		// listener is set.
		if (super.result.status.equals("ok"))
		{
			if (this.listener != null)
			{
				GPrimitive briroto = super.result.getResponse();
				GPrimitive extra = super.result.getExtra();
				this.listener.onSuccessWithExtra(Helpers.wrapThis(this), briroto, extra);
			}
			return true;
		}
		else
		{
			if (this.listener != null)
			{
				super.result.getExtra();
				String code = super.result.error;
				this.listener.onError(Helpers.wrapThis(this), Helpers.safeStr(code));
			}
			return false;
		}
	}
	
	private String linkedAccountId;
	private String address;
}
