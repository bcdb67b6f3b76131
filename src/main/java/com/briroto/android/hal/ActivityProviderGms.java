package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.common.Permission;
import com.briroto.android.hal.gms.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.util.Map;

/**
 * Activity recognition provider backed by Google Play Services
 */

class ActivityProviderGms
        implements GActivityProvider,
                GooglePlayServicesClient.ConnectionCallbacks,
                GooglePlayServicesClient.OnConnectionFailedListener
{
    /**
     * Per-listener state: the requested period, and the PendingIntent, which stays null until
     * updates are requested on a live connection.
     */
    private class ActivityListenerEntry
    {
        public  long            intervalMillis;
        public  PendingIntent   pendingIntent;

        public  ActivityListenerEntry()
        {
            intervalMillis = 0;
            pendingIntent = null;
        }
    }


    //
    //  ----------------  ActivityBroadcastReceiver  ----------------
    //

    /**
     * Broadcast Receiver for Android to receive the activity broadcasts fired by Google Play Services
     */
    private class ActivityBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Every listener receives the same most probable activity, whatever period it asked for.
         */
        @Override
        public  void    onReceive(Context context, Intent intent)
        {
            try {
                //  Check if a CCR result is inside of the provided intent
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity activity = result.getMostProbableActivity();

                    //  Exists? We never expect them to not exist
                    if (null != activity) {
                        //  Map activity type
                        int type = mapActivityType(activity.getType());
                        int conf = activity.getConfidence();

                        //  Pass to listeners
                        for (Map.Entry<GActivityListener, ActivityListenerEntry> entry : listeners.entrySet()) {
                            entry.getKey().activityRecognized(type, conf);
                        }
                    }
                }
            }
            catch (Throwable t) {
                //  Suppress
            }
        }
    }


    //
    //  ----------------  ActivityProviderGms ----------------
    //

    //  Internal string to use to compare the intent
    private  static  final  String      ACTION_CHANGED = "com.briroto.android.hal.activity.CHANGED";

    /**
     * This stays null when the device is unsupported; every public entry point checks supported
     * before touching it.
     */
    private GHashtable<GActivityListener, ActivityListenerEntry> listeners;
    private Context context;
    private ActivityBroadcastReceiver activityReceiver;
    private boolean supported;
    private boolean connected;
    private ActivityRecognitionClient client;
    private Intent updatesIntent;
    private String actionName;

    public ActivityProviderGms(Context context)
    {
        this.context = context;

        // When unsupported, no client, listener table, action or intent is created, and
        // registration calls then do nothing.
        supported = checkDeviceSupport(context);
        if (supported) {
            connected = false;
            client = GooglePlayServicesUtil.createActivityRecognitionClient(context, this, this);
            listeners = new GHashtable<GActivityListener, ActivityListenerEntry>();

            actionName = createActionName();
            updatesIntent = createUpdatesIntentTemplate();
        }
    }

    private String createActionName() {
        // The package name and hashCode make the action distinct per app and per provider
        // instance, e.g. "...CHANGED_com.example.app_12345".
        return ACTION_CHANGED + "_" + context.getPackageName() + "_" + hashCode();
    }

    private Intent createUpdatesIntentTemplate() {
        Intent intent = new Intent(actionName);
        // setPackage keeps the update broadcast inside this app.
        intent.setPackage(context.getPackageName());
        return intent;
    }


    /**
     * Returns whether CCR is supported
     * @return
     */
    @Override
    public  boolean isSupported()
    {
        return supported;
    }


    //  ----------------  GooglePlayServicesClient.ConnectionCallbacks  ----------------

    /**
     * Called by Location Services when the request to connect the
     * client finishes successfully. At this point, you can
     * request the current location or start periodic updates
     */
    @Override
    public  void    onConnected(Bundle dataBundle)
    {
        // Entries added while the connection was pending get their updates requested here.
        connected = true;

        // Iterate through all listeners and request updates for those that have no intent yet.
        for (Map.Entry<GActivityListener, ActivityListenerEntry> entry : listeners.entrySet()) {
            //  Pull out the saved GActivityListener's ListenerEntry
            ActivityListenerEntry value = entry.getValue();

            //  Create Intent for this and save it
            if (null == value.pendingIntent) {
                //  Else prepare an intent for this request
                value.pendingIntent = requestUpdates(value.intervalMillis);
            }
        }
    }

    /**
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public  void    onDisconnected()
    {
        // Clearing the intents makes onConnected() request all of them again after a reconnect.
        connected = false;

        // Iterate through all listeners, drop all previous intents to re-create after reconnection
        for (Map.Entry<GActivityListener, ActivityListenerEntry> entry : listeners.entrySet()) {
            //  Pull out the saved GActivityListener's ListenerEntry
            ActivityListenerEntry value = entry.getValue();

            //  Drop the saved intent
            value.pendingIntent = null;
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public  void    onNetworkLost()
    {
        // A lost network is handled exactly as a disconnect.
        onDisconnected();
    }


    /**
     * Registers a listener for activity updates at the given period.
     * @param listener
     * @param period
     */
    @Override
    public void registerUpdates(GActivityListener listener, long period) {
        // A listener that is already registered is ignored, and its period is not updated.
        if (supported && !listeners.contains(listener)) {
            //  Create entry and save it
            ActivityListenerEntry entry = new ActivityListenerEntry();
            entry.intervalMillis = period;
            listeners.put(listener, entry);

            //  This was the first listener? Create and register the CCR broadcast receiver
            if (1 == listeners.size()) {
                //  Connect client
                client.connect();

                //  Create/register receiver
                activityReceiver = new ActivityBroadcastReceiver();
                // The client connects and the receiver registers only for the first listener;
                // removeUpdates undoes both after the last one.
                context.registerReceiver(activityReceiver, new IntentFilter(actionName));
            }

            //  Are we already connected?
            if (connected) {
                //  Then prepare an intent for this request
                entry.pendingIntent = requestUpdates(period);
            }
            //  Else it will be requested when it arrives, since onConnected() does this for every entry that exists
        }
    }


    /**
     * Removes the listener from CCR updates. When no listeners remain, disconnects
     * the client and unregisters the receiver.
     * @param listener
     */
    @Override
    public void removeUpdates(GActivityListener listener) {
        if (!supported) {
            return;
        }

        //  Find entry for this listener
        ActivityListenerEntry entry = listeners.get(listener);

        //  Not in registry? Nothing to do here.
        if (null == entry) {
            return;
        }

        //  Remove from list
        listeners.remove(listener);

        //  Remove the listener from the service if connection happened, and if an intent actually arrived at onConnected()
        if (connected) {
            // An entry with no intent never had updates requested, so there is nothing to remove
            // from the client.
            PendingIntent intent = entry.pendingIntent;
            if (null != intent && 0 == listeners.size()) {
                client.removeActivityUpdates(intent);
            }
        }


        //  Was this the only listener?
        if (0 == listeners.size()) {
            //  Then drop client connection
            client.disconnect();

            //  No longer connected
            connected = false;

            //  Unregister the last broadcast receiver
            context.unregisterReceiver(activityReceiver);

            //  Drop the receiver reference
            activityReceiver = null;
        }
    }


    /**
     * A failed check or any thrown exception reports the device as unsupported.
     */
    public static boolean checkDeviceSupport(Context context)
    {
        try {
            // First are the Google Play Services supported on this device?
            if (!GooglePlayServicesUtil.isSupported(context))
                return false;

            // Next is this version of GPS supported?
            if (!GooglePlayServicesUtil.isVersionSupported(context, 4000000))
                return false;

            // Finally, is the activity recognition client supported on this device?
            if (!GooglePlayServicesUtil.isActivityRecognitionSupported(context))
                return false;

            // Device seems OK; is the permission set up in the Manifest?
            if (!PermissionHelper.hasPermission(context, Permission.ACTIVITY_RECOGNITION))
                return false;

            // If we made it here, we should be good to go.
            return true;
        }
        catch (Throwable t) {
            //  Any exceptions? Suppress and exit
            return false;
        }
    }


    private  PendingIntent  requestUpdates(long period)
    {
        //  Then prepare an intent for this request
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updatesIntent, PendingIntent.FLAG_MUTABLE);
        // Every call builds the PendingIntent from the same template with request code 0, so all
        // listeners get an equivalent intent.
        client.requestActivityUpdates(period, pendingIntent);
        return  pendingIntent;
    }


    /**
     * Maps the activity type to one we understand
     * @param src
     */
    private  int mapActivityType(int src)
    {
        // Source types 0 to 3 shift up by one and 5 stays 5; 4 and any other value map to 0.
        switch (src) {
            case 0:   return 1;
            case 1:   return 2;
            case 2:   return 3;
            case 3:   return 4;
            case 5:   return 5;
        }

        return 0;
    }

}
