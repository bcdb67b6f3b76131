/*
 * Answers two Cordova actions about whether this app is exempt from battery optimizations.
 * isDozeWhiteListed reports the current state at once. showDozeWhitelistDialogIfNeeded stores its
 * callback and, if the app is not exempt, either launches the system exemption request or, for two
 * listed manufacturers, shows a dialog that leads to the battery optimization settings list. The
 * stored callback is answered by sendCallback in three cases: when a settings screen returns with
 * the matching request code, when the dialog is cancelled, or at once if the app is already exempt
 * or an exception occurs. Each answer carries the exemption state read again at that moment.
 */
package com.briroto.doze;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that checks and requests exemption from battery optimizations.
 */
public class DozePlugin extends CordovaPlugin
{
    /**
     * Used for both settings launches; onActivityResult answers the stored callback only for this
     * code.
     */
    private static final int WHITELIST_REQUEST_CODE = 1;

    /**
     * Holds the callback of the latest dialog request. A second call before the first is answered
     * replaces it, so only the latest caller hears back.
     */
    private CallbackContext     _callbackContext;

    /**
     * Returning false for any other action lets Cordova report it as an unknown action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        if (action.equals("showDozeWhitelistDialogIfNeeded"))
        {
            showDozeWhitelistDialogIfNeeded(args, callbackContext);
            return true;
        }

        if (action.equals("isDozeWhiteListed"))
        {
            isDozeWhiteListed(args, callbackContext);
            return true;
        }

        // method not found
        return false;
    }

    private synchronized void showDozeWhitelistDialogIfNeeded(JSONArray args, CallbackContext callbackContext)
    {
        // assign callback
        _callbackContext = callbackContext;

        // If anything here throws, control falls through to sendCallback, so the caller still gets
        // the current state instead of waiting forever.
        try
        {
            // check whether we are white-listed
            if (!isWhiteListed())
            {
                // we must be Huawei or Xiaomi
                if (shouldSendUserToSettings())
                {
                    // show dialog
                    showBatteryOptomizationDialog();

                    // get outta here
                    return;
                }

                // request exemption for our package
                String packageName = cordova.getActivity().getApplicationContext().getPackageName();

                // prepare intent
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The request intent names this package through a "package:" URI, so the system
                // asks about this app only.
                intent.setData(Uri.parse("package:" + packageName));

                // run intent
                cordova.startActivityForResult(this, intent, WHITELIST_REQUEST_CODE);

                // get outta here
                return;
            }
        }
        catch (Exception e)
        {
        }

        // already whitelisted or the request failed
        sendCallback();
    }

    /**
     * Answers its own callback directly and leaves _callbackContext alone, so a pending dialog
     * request is not disturbed.
     */
    private synchronized void isDozeWhiteListed(JSONArray args, CallbackContext callbackContext)
    {
        // report the current state
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isWhiteListed()));
    }

    /**
     * resultCode is ignored. The answer is whatever isWhiteListed reads after the settings screen
     * closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // check intent
        if (WHITELIST_REQUEST_CODE == requestCode)
        {
            // let them know
            sendCallback();
        }
    }

    private static String getApplicationName(Context context)
    {
      ApplicationInfo applicationInfo = context.getApplicationInfo();
      int stringId = applicationInfo.labelRes;

      // A labelRes of zero means the label is not a resource, so the plain label text is used
      // instead.
      return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
    
    private void showBatteryOptomizationDialog()
    {
        // fetch activity
        AppCompatActivity activity = cordova.getActivity();

        // create message
        String message = String.format("In the next screen select %s in the list of All Apps and switch to \"Don't optimize\"", getApplicationName(activity));

        // create dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // OK opens the general settings list, where the user must find the app by name. Cancelling
        // the dialog answers the callback with the unchanged state.
        alert.setTitle("Let app always run in the background?")
             .setMessage(message)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                  public void onClick(DialogInterface dialog, int id)
                  {
                      Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                      cordova.startActivityForResult(DozePlugin.this, intent, WHITELIST_REQUEST_CODE);
                  }
              })
             .setOnCancelListener(new DialogInterface.OnCancelListener()
              {
                  public void onCancel(DialogInterface dialog)
                  {
                      sendCallback();
                  }
              });

        // show dialog
        alert.show();
    }

    private boolean shouldSendUserToSettings()
    {
        // The comparison ignores case, and a null manufacturer gives false.
        String manufacturer = Build.MANUFACTURER;

        // assert not null
        return manufacturer != null && (manufacturer.equalsIgnoreCase("huawei") || manufacturer.equalsIgnoreCase("xiaomi"));
    }

    private boolean isWhiteListed()
    {
        Context context = cordova.getActivity().getApplicationContext();

        // power manager
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    private void sendCallback()
    {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isWhiteListed());
        // Relies on showDozeWhitelistDialogIfNeeded having already stored _callbackContext.
        _callbackContext.sendPluginResult(pluginResult);
    }

}
