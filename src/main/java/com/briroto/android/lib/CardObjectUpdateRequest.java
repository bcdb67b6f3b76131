/*
 * Builds a request that sends a card object's payload as JSON to cards/<card id>/objects/<object
 * id> with activity=true in the query; the listener goes to the base class.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CardObjectUpdateRequest extends Request
{
	public CardObjectUpdateRequest(ResponseListener listener, GCardPrivate card, GCardObjectPrivate cardObject, GPrimitive post)
	{
		this.listener = listener;
		this.card = card;
		this.cardObject = cardObject;
		// The payload is kept by reference and serialized only when post() runs, so changes made
		// before then reach the body.
		this.payload = post;
	}

	@Override
	public String post()
	{
		return JsonSerializer.toString(payload);
	}
	
	@Override
	public int methodType()
	{
		return 3;
	}
	
	@Override
	public boolean url(StringBuilder url)
	{
		url.append("cards/");
		url.append(card.getId());
		url.append("/objects/");
		url.append(cardObject.getId());
		url.append("?activity=true");
		return true;
	}

	private GCardPrivate card;
	private GCardObjectPrivate cardObject;
	private GPrimitive payload;
}
