package com.briroto.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This class is launched when the user taps on a notification.
 * When the MainActivity is closed and the user taps on a notification, the launched class needs
 * to tell the BrirotoNotificationListener to run the MainActivity. This needs to be done by an app-specific class though,
 * because an Activity is normally needed to start an Activity. This class provides that Activity.
 * It reads the extras "TASK_ID" (long), "TYPE", "PICKUP_ID" and "ROOM_ID" (strings) from the launching Intent.
 */
public class BrirotoNotificationHandlerActivity extends Activity
{
	/**
	 * Every path below ends in finish(), so this Activity only forwards the tap and never stays on
	 * screen.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// We only care about the notification ID
		Intent intent = getIntent();
		if (null == intent)
		{
			// Null ID and type still launch the app; the manager sends nothing on to the listener
			// because both must be non-null.
			BrirotoNotificationsManager.instance().notifyListeners(getApplicationContext(), null, null);
			finish();
			return;
		}

		Bundle extras = intent.getExtras();
		if (null == extras)
		{
			BrirotoNotificationsManager.instance().notifyListeners(getApplicationContext(), null, null);
			finish();
			return;
		}

		// 0 is the default, so 0 means "no task ID". A task ID wins over PICKUP_ID and ROOM_ID.
		long task_id = extras.getLong("TASK_ID", 0);
		if(0 != task_id)
		{
			String type = extras.getString("TYPE", null);
			// Any other TYPE, or none, is reported as a task.
			if(type != null && type.equals(BrirotoNotificationsManager.ID_TYPE_NEW_MESSAGE))
			{
				BrirotoNotificationsManager.instance().notifyListeners(getApplicationContext(), String.valueOf(task_id), BrirotoNotificationsManager.ID_TYPE_NEW_MESSAGE);
			}
			else
			{
				BrirotoNotificationsManager.instance().notifyListeners(getApplicationContext(), String.valueOf(task_id), BrirotoNotificationsManager.ID_TYPE_TASK);
			}
			finish();
			return;
		}

		String ping_id = extras.getString("PICKUP_ID", null);
		if (null != ping_id)
		{
			BrirotoNotificationsManager.instance().notifyListeners(getApplicationContext(), ping_id, BrirotoNotificationsManager.ID_TYPE_PICKUP);
			finish();
			return;
		}

		String room_id = extras.getString("ROOM_ID", null);
		if (null != room_id)
		{
			BrirotoNotificationsManager.instance().notifyListeners(getApplicationContext(), room_id, BrirotoNotificationsManager.ID_TYPE_CHAT);
			finish();
			return;
		}

		BrirotoNotificationsManager.instance().notifyListeners(getApplicationContext(), null, null);
		finish();
	}
}
