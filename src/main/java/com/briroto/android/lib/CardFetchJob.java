/*
 * Fetches one card's data from the server, decodes it into the card object held by the job, and
 * then tells an optional listener. `start` sends a `CardFetchRequest` built from the card id and
 * the three flags, with a `CardResponseHandler` that holds the job. On a result, `handleResponse`
 * decodes the payload and then notifies the listener. On failure, only the "invalid_access" code
 * is acted on. The listener must be set before the response arrives, or the decoded card is never
 * reported.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/*package*/ class CardFetchJob extends CallbackJob {
	private boolean initialFlag;
	private boolean forceFlag;
	private boolean silentFlag;
	private CardListener listener;

	public interface CardListener extends GCommon {
		public void onCardReady(GCardPrivate card);
	}

	private static class CardResponseHandler extends CallbackJob.CardJobCallback<CardFetchJob> {
		public CardResponseHandler(CardFetchJob fetchJob) {
			setJob(fetchJob);
		}

		@Override
		public void onResult(Request request, GPrimitive payload) {
			_job.handleResponse(payload);
		}

		@Override
		public void onFailure(Request request, String errorCode) {
			// Any other error code falls through with no effect here, so the listener is not
			// called for it.
			if (errorCode.equals("invalid_access")) {
				this._job.handleInvalidAccess();
			}
		}

	}

	/**
	 * The card is decoded before the listener runs, so the listener always sees the updated card
	 * rather than its previous state.
	 */
	private void handleResponse(GPrimitive response) {
		CardDecoder.decode(card, response);

		if (null != listener) {
			listener.onCardReady(card);
		}
	}

	/**
	 * This constructor sends all three request flags as false.
	 */
	public CardFetchJob(GBrirotoPrivate briroto, GCardPrivate card) {
		_briroto = briroto;
		this.card = card;
		initialFlag = false;
		forceFlag = false;
		silentFlag = false;
	}

	public CardFetchJob(GBrirotoPrivate briroto, GCardPrivate card, boolean initialFlag, boolean forceFlag, boolean silentFlag) {
		_briroto = briroto;
		this.card = card;
		this.initialFlag = initialFlag;
		this.forceFlag = forceFlag;
		this.silentFlag = silentFlag;
	}

	public void start() {
		_briroto.getServerPost().invokeEndpoint(
				new CardFetchRequest(
						new CardResponseHandler(Helpers.wrapThis(this)), card.getId(), initialFlag, forceFlag, silentFlag), true, true);
	}

	public void setListener(CardListener card) {
		listener = card;
	}
}
