/*
 * Cordova plugin that acts as the notification manager's listener and forwards tapped notification
 * IDs to JavaScript. A "subscribeToNotifications" call stores the callback context and registers
 * this plugin with the manager singleton, which at once delivers any stashed tap. The manager only
 * delivers while the availability flag, set at initialization and cleared on destroy, is true.
 */
package com.briroto.notifications;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class starts the Android portion of the push notification stack.
 * It implements the CordovaPlugin base class and registers the notification callback with BrirotoNotificationsManager
 */
public class BrirotoNotificationsPlugin extends CordovaPlugin implements BrirotoNotificationsManager.BrirotoNotificationListener
{
	@Override
	public void pluginInitialize()
	{
		super.pluginInitialize();

		// We're good to go
		_isAvailable = true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		_isAvailable = false;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		if (action.equals("subscribeToNotifications"))
		{
			subscribeToNotifications(args, callbackContext);
			return true;
		}
		// Any other action returns false, which Cordova treats as unsupported.
		return false;
	}

	private synchronized void subscribeToNotifications(JSONArray args, CallbackContext callbackContext)
	{
		// Set before registering, because setListener may call onNotificationTapped right away,
		// and that uses this context.
		_callbackContext = callbackContext;

		// Assign this as the manager's listener
		BrirotoNotificationsManager.instance().setListener(this);
	}

	/***** BrirotoNotificationsManager.BrirotoNotificationListener *****/

	@Override
	public void launchApplication()
	{
		Activity activity = cordova.getActivity();
		Intent launchIntent = new Intent(activity.getApplicationContext(), activity.getClass());
		// NEW_TASK is needed when starting from the application context, and REORDER_TO_FRONT
		// brings an existing instance of the activity forward.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.getApplicationContext().startActivity(launchIntent);
	}

	@Override
	public void onNotificationTapped(String thingTappedId, String thingTappedIdType)
	{
		// Pass this data out
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("id", thingTappedId);
			obj.put("type", thingTappedIdType);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
			// Keeping the callback lets every later tap reach the same JavaScript callback.
			pluginResult.setKeepCallback(true);
			_callbackContext.sendPluginResult(pluginResult);
		}
		catch (JSONException e)
		{

		}
	}

	@Override
	public boolean isAvailable()
	{
		return _isAvailable;
	}

	private CallbackContext _callbackContext;
	private boolean _isAvailable;
}
