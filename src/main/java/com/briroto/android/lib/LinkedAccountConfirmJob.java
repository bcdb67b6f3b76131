/*
 * Confirms a pending linked account by sending it as a JSON body to the confirm endpoint for the
 * given account id. The outcome is reported through the event sink. `process` emits event 20 with
 * code 1 and the account on an "ok" status. Otherwise it emits event 20 with code 2 and a
 * `ServerError`, whose kind is 2 for "invalid_argument" and 1 for anything else. `post` serializes
 * the body once and reuses it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Confirms a pending linked account.
 */
/*package*/ class LinkedAccountConfirmJob extends BaseEndpoint {
	public LinkedAccountConfirmJob(GBrirotoPrivate briroto, GEventSink eventSink, String accountId, GPrimitive linkedAccount) {
		this.briroto = briroto;
		this.eventSink = eventSink;
		this.accountId = accountId;
		this.linkedAccount = linkedAccount;
		// `result` and `response` refer to the same `ServerResponse`, so whatever fills `result`
		// is what `process` reads.
		result = response = new ServerResponse();
	}

	@Override
	public int methodType() {
		return 2;
	}

	@Override
	public void cancel() {
		// Cancel resets both references to a fresh response but keeps the cached body, so a later
		// `post` sends the same JSON.
		result = response = new ServerResponse();
	}

	@Override
	public String post() {
		// A non-empty cached body is reused on later calls, while an empty serialization is
		// recomputed each time.
		if (false == Helpers.isEmpty(serializedBody)) {
			return serializedBody;
		}

		serializedBody = JsonSerializer.toString(linkedAccount);
		return serializedBody;
	}

	@Override
	public boolean process() {
		if (response.status.equals("ok")) {
			eventSink.eventsOccurred(briroto, 20, 1, linkedAccount);
			return true;
		}

		// Create the error and notify.
		ServerError error = null;
		// Only "invalid_argument" gets error kind 2, and every other code, including an empty one,
		// gets kind 1.
		if (response.errorCode.equals("invalid_argument")) {
			error = new ServerError(2, response.errorCode, response.errorMessage, linkedAccount);
		} else {
			error = new ServerError(1, response.errorCode, response.errorMessage, linkedAccount);
		}
		eventSink.eventsOccurred(briroto, 20, 2, error);

		return false;
	}

	@Override
	public boolean url(StringBuilder builder) {
		// accountId is URL-encoded so it stays within one path segment. For example:
		// users/self/linked_accounts/<id>/confirm?locale=..&region=..
		builder.append("users/self/linked_accounts/");
		builder.append(Helpers.urlEncode(accountId));
		builder.append("/confirm");

		// Include local info.
		builder.append("?locale=");
		builder.append(Helpers.urlEncode(Platform.getLanguage()));
		builder.append("&region=");
		builder.append(Helpers.urlEncode(Platform.getRegion()));

		return true;
	}

	protected GBrirotoPrivate briroto;
	protected GEventSink eventSink;
	protected String accountId;
	protected GPrimitive linkedAccount;
	protected String serializedBody;
	protected ServerResponse response;
}
