package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.util.List;

/**
 * This is the broadcast receiver to handle geofence events.
 * Geofence transitions are rebroadcast to the app as region events.
 * No exception may escape from the receiver, so everything inside it is wrapped.
 */

public class ProximityReceiver extends BroadcastReceiver
{
    /**
     * Action of the geofence broadcasts this receiver handles.
     */
    public static final String ACTION_HAL_REGION = "com.briroto.android.hal.proximity.REGION";
    /**
     * Action of the rebroadcast consumed by propagateGeofence(); it is delivered only within this
     * app's package.
     */
    public static final String ACTION_APP_REGION = "com.briroto.android.app.proximity.REGION";

    public static final String EXTRA_REGION_ID = "region_id";
    public static final String EXTRA_TRANSITION = "transition";


    public ProximityReceiver()
    {
        // Initializes the Play Services helper before any intent is handled.
        GooglePlayServicesUtil.init();
    }


    /**
     *  Called upon receipt of intent
     *  @param context
     *  @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            String action = intent.getAction();
            // The event is handled only when BrirotoService._briroto is null; otherwise the
            // broadcast is ignored here.
            if (ACTION_HAL_REGION.equals(action)
                    && BrirotoService._briroto == null) {
                handleGeofenceIntent(context, intent);
            }
        }
        catch (Throwable t) {
            //  Swallow everything; we don't want to crash
        }
    }

    /**
     * Forwards an app region broadcast to the location manager. A missing transition extra arrives
     * as -1, and any failure is swallowed.
     */
    public static void propagateGeofence(Intent intent, GBriroto briroto) {
        try {
            String action = intent.getAction();
            if (ACTION_APP_REGION.equals(action)) {
                String id = intent.getStringExtra(EXTRA_REGION_ID);
                int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);

                GLocationManager manager = briroto.getLocationManager();
                if (manager == null) return;
                manager.handleGeofence(id, transition);
            }
        } catch (Throwable th) {
            // do nothing
        }
    }


    /**
     * Parses the intent and rebroadcasts each triggered geofence to the app
     * @param context
     * @param intent
     */
    private void handleGeofenceIntent(Context context, Intent intent)
    {
        LocationClient.GeofencingEvent event = GooglePlayServicesUtil.getGeofencingEventFromIntent(context, intent);

        //  Verify event is not null (not likely) or in error
        if (null == event || event.hasError()) {
            return;
        }

        //  What are we receiving; ENTER (1) or EXIT (2)?  Let's not handle anything else.
        int transition = event.getGeofenceTransition();
        if (0 == (transition & 3)) {
            return;
        }

        //  For all geofences included in this event...
        List<Geofence> fences = event.getTriggeringGeofences();
        for (int i = 0; i < fences.size(); ++i) {
            //  Pull out the request ID and pass it on with the transition
            Geofence fence = fences.get(i);
            String id = fence.getRequestId();
            // Exactly 1 stays 1; any other value that passed the mask, 2 or 3, is sent as 2. The
            // raw request ID is passed on unchanged.
            broadcastRegionEvent(context, id, 1 == transition ? 1 : 2);
        }
    }

    private void broadcastRegionEvent(Context context, String id, int transition) {
        Intent intent = new Intent(ACTION_APP_REGION);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGION_ID, id);
        intent.putExtra(EXTRA_TRANSITION, transition);
        context.sendBroadcast(intent);
    }

}
