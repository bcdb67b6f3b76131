package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;

import java.util.Enumeration;

/**
 * Android implementation of a proximity provider.  Platform-specific.
 */
class AndroidProximityProvider implements GProximityProvider
{
    // Constants.

    /**
     * Region action prefix string.
     */
    private static final String REGION_ACTION_PREFIX = "com.briroto.android.hal.proximity.REGION";


    // Inner classes.

    /**
     * Broadcast receiver actually tracking entering/leaving.
     */
    private class RegionReceiver extends BroadcastReceiver
    {
        private PendingIntent pendingIntent;
        private GRegion region;

        public RegionReceiver(PendingIntent pendingIntent, GRegion region)
        {
            this.pendingIntent = pendingIntent;
            this.region = region;
        }

        public PendingIntent getPendingIntent()
        {
            return pendingIntent;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // All region receivers share this prefix, and alerts are dropped while no listener is
            // set.
            if (intent.getAction().startsWith(REGION_ACTION_PREFIX) && (listener != null))
            {
                // If the extra is missing, the alert counts as entering.
                boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
                if (entering)
                    listener.regionEntered(region);
                else
                    listener.regionLeft(region);
            }
        }
    }

    /**
     * Retry task for monitoring missing location permissions.
     */
    private class RetryTask implements Runnable {
        private AndroidProximityProvider owner;

        public RetryTask(AndroidProximityProvider owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // Cleared first, because scheduleRetry only posts a new task while retryTask is null.
            retryTask = null;
            if (!LocationProvider.hasLocationPermission(context)) {
                // Permission still missing, schedule a retry for later.
                scheduleRetry(owner, null);
            } else {
                // Permission has been granted, monitor all the pending regions.
                startMonitoring(pendingRegions);
                pendingRegions.clear();
            }
        }
    }


    // Members.

    private Context context;
    private LocationManager locationManager;
    /**
     * Each value holds the receiver and the pending intent needed to undo that region's alert and
     * registration.
     */
    private GHashtable<GRegion, RegionReceiver> monitoredRegions;
    private GProximityListener listener;
    /**
     * Created lazily by scheduleRetry and null until a region is first deferred.
     */
    private GVector<GRegion> pendingRegions;
    private RetryTask retryTask;
    private Handler handler;


    // Instantiation.

    /**
     * Constructor.
     *
     * @param context Android context.
     */
    public AndroidProximityProvider(Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.monitoredRegions = new GHashtable<>();
        // Handler() binds to the constructing thread's looper, so build this on a looper thread;
        // retries run there.
        this.handler = new Handler();
    }


    // Methods.

    @Override
    public GArray<GRegion> detachRegions()
    {
        // Keys are copied first because stopMonitoring removes entries from monitoredRegions while
        // the loop runs.
        GVector<GRegion> regions = new GVector<>(monitoredRegions.size());
        Enumeration<GRegion> enumeration = monitoredRegions.keys();
        while (enumeration.hasMoreElements())
            regions.addElement(enumeration.nextElement());

        // A region left in place for lack of permission is still returned in the detached list.
        for (GRegion region : regions)
            stopMonitoring(region);

        return regions;
    }

    @Override
    public void setProximityListener(GProximityListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void startMonitoring(GArray<GRegion> regions)
    {
        for (GRegion region : regions)
            startMonitoring(region);
    }

    @Override
    public void startMonitoring(GRegion region)
    {
        if (monitoredRegions.contains(region))
            return;

        if (!LocationProvider.hasLocationPermission(context))
        {
            // If no location permission, schedule this to retry later.
            scheduleRetry(this,region);
            return;
        }

        Helpers.log(1, "ProximityProvider: startMonitoring: Region Count: " + monitoredRegions.size());

        // For a region whose hashCode is 42 this gives ".../proximity.REGION_42", and the same
        // string feeds both the intent and the receiver filter.
        String regionAction = REGION_ACTION_PREFIX + '_' + region.hashCode();

        Intent intent = new Intent(regionAction);
        intent.setPackage(context.getPackageName());
        // Request code 0 is shared, but pending intents with different actions stay distinct. The
        // intent is mutable so the system can add the entering extra when the alert fires.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        RegionReceiver receiver = new RegionReceiver(pendingIntent, region);

        // The receiver is not exported; the alerts come through this app's own pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, new IntentFilter(regionAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(regionAction));
        }
        // An expiration of -1 means the alert never expires.
        locationManager.addProximityAlert(region.getLatitude(), region.getLongitude(), (float)region.getRadius(), -1, pendingIntent);

        // The region is recorded only after the receiver and alert are both in place.
        monitoredRegions.put(region, receiver);
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        // Remove the pending region if it exists in the queue.
        removePendingRegion(region);

        // Perform region removal.
        RegionReceiver receiver = monitoredRegions.get(region);
        if (receiver == null)
            return;

        // Without permission, the alert, the receiver and the map entry are all left as they are.
        if (!LocationProvider.hasLocationPermission(context))
            return;

        Helpers.log(1, "ProximityProvider: stopMonitoring: Region Count: " + monitoredRegions.size());

        locationManager.removeProximityAlert(receiver.getPendingIntent());
        context.unregisterReceiver(receiver);

        monitoredRegions.remove(region);
    }

    @Override
    public void locationChanged(GLocation location) 
    {
    }

    // Proximity alerts come from the platform LocationManager, which needs no network connection.
    @Override
    public void onNetworkLost()
    {
    }


    // Protected methods.

    /**
     * Schedule a delayed retry task if possible.
     *
     * @param owner AndroidProximityProvider instance.
     * @param region Optional pending monitored region.  Can be null.
     */
    protected void scheduleRetry(AndroidProximityProvider owner, GRegion region)
    {
        // Update the list of pending regions.
        if (region != null) {
            if (pendingRegions == null) {
                pendingRegions = new GVector<>();
            }
            if (!pendingRegions.contains(region)) {
                pendingRegions.add(region);
            }
        }

        // Start a timer to try again later.
        if (retryTask == null) {
            retryTask = new RetryTask(owner);
            // Try again in 15 seconds.
            if (!handler.postDelayed(retryTask, 15 * 1000)) {
                retryTask = null;
            }
        }
    }

    protected void removePendingRegion(GRegion region) {
        // If the specific region is given, remove it from the pending list.
        if (pendingRegions != null && region != null) {
            pendingRegions.remove(region);
        }

        // If no pending regions, abort any pending retry tasks.
        if (pendingRegions == null || pendingRegions.length() == 0) {
            if (retryTask != null) {
                handler.removeCallbacks(retryTask);
                retryTask = null;
            }
        }
    }
}
