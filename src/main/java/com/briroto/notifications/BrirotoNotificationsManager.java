package com.briroto.notifications;

import android.content.Context;
import android.content.Intent;

/**
 * This class processes notifications and either passes them out to registered BrirotoNotificationListeners, or launches the default app.
 * If the application is closed and the user taps on a notification from it, this will be started. It will launch the application, and when a
 * BrirotoNotificationListener is up and running it will pass the ID back out to the listener.
 */
public class BrirotoNotificationsManager
{
	public final static String ID_TYPE_PICKUP = "pickup";
	public final static String ID_TYPE_CHAT = "chat";
	public final static String ID_TYPE_MESSAGE = "message";
	public final static String ID_TYPE_TASK = "task";
	public final static String ID_TYPE_NEW_MESSAGE = "new_message";

	public static BrirotoNotificationsManager instance()
	{
		if (null == _instance)
		{
			_instance = new BrirotoNotificationsManager();
		}
		return _instance;
	}

	public void setListener(BrirotoNotificationListener listener)
	{
		_listener = listener;
		sendTappedId();
	}

	/**
	 * Each call overwrites the stash, so a second tap before delivery replaces the first, and null
	 * values clear a pending ID.
	 */
	public void notifyListeners(Context context, String thingTappedId, String thingTappedIdType)
	{
		// Stash the ID, the listener will process when it can.
		_stashedId = thingTappedId;
		_stashedIdType = thingTappedIdType;

		// If there is a listener, start the app
		if (null != _listener)
		{
			_listener.launchApplication();
			// If the listener is not yet available, the ID stays stashed until the next
			// setListener call.
			sendTappedId();
		}
		else // Otherwise, start the app. The listener will pick up the ID once it is set and pass it out
		{
			// With no listener, the app's launcher intent is started. The ID waits until a
			// listener registers through setListener.
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			context.startActivity(launchIntent);
		}
	}

	private void sendTappedId()
	{
		// If the listener isn't ready, just bail out now
		if (!_listener.isAvailable())
		{
			return;
		}

		// Send out the ID
		if ((null != _stashedId) && (null != _stashedIdType))
		{
			_listener.onNotificationTapped(_stashedId, _stashedIdType);
			_stashedId = null;
			_stashedIdType = null;
		}
	}

	public interface BrirotoNotificationListener
	{
		void onNotificationTapped(String Id, String idType);

		void launchApplication();

		boolean isAvailable();
	}

	private String _stashedId, _stashedIdType;
	private BrirotoNotificationListener _listener = null;
	private static BrirotoNotificationsManager _instance = null;
}
