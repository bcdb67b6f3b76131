/*
 * Service that turns a start intent whose action string is a JSON object into a broadcast inside
 * the app. onStart hands each non-null intent to processIntent. That method parses the action,
 * reads its BRIROTO_ACTION value and, for pickup_notification, forwards the PICKUP_ID extra under
 * PICKUP_NOTIFICATION_ACTION.
 */
package com.briroto.enroute.hybrid.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

public class NotificationService extends Service {

	public static final String PICKUP_NOTIFICATION_ACTION = "com.briroto.android.PICKUP_NOTIFICATION";

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is reached only through start
		// intents.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
		super.onStart(intent, startId);
		if(intent != null) {
			processIntent(intent);
		}
		} catch (Throwable t) {
	}

	}

	private void processIntent(Intent intent) {
		String action = intent.getAction();
		// The action string itself carries a JSON payload. Only strings beginning with the
		// BRIROTO_ACTION key are parsed.
		if(action == null || !action.startsWith("{\"BRIROTO_ACTION")) {
			return;
		}

		GPrimitive brirotoProps = JsonSerializer.toPrimitive(action);
		if(brirotoProps == null) {
			return;
		}

		String brirotoAction = brirotoProps.getString("BRIROTO_ACTION");
		brirotoProps.getLong("nid");

		if(brirotoAction == null) {
			return;
		}

		// The comparison ignores case, so any casing of pickup_notification matches; other action
		// values end without a broadcast.
		if(brirotoAction.equalsIgnoreCase("pickup_notification")) {

			Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			String pickupId = extras.getString("PICKUP_ID");
			Intent i = new Intent(PICKUP_NOTIFICATION_ACTION);
			// Limits delivery to receivers in this app's own package.
			i.setPackage(getPackageName());
			i.putExtra("PICKUP_ID", pickupId);
			sendBroadcast(i);
		}

	}
}
