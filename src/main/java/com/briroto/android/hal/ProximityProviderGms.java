package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.gms11.location.GeofenceUpdatesBroadcastReceiver;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.util.List;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////

/*package*/ class ProximityProviderGms
    implements GProximityProvider,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener
{
    /**
     * Proximity needs Play Services, geofencing support and the fine location permission; if any
     * one is missing, proximity is unsupported.
     */
    public  static  boolean isProximitySupported(Context context)
    {
        return GooglePlayServicesUtil.isSupported(context)
            && GooglePlayServicesUtil.isGeofencingSupported(context)
            && PermissionHelper.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }


    /**
     * No client is created here; the Play Services connection starts only when the first region is
     * monitored.
     */
    public ProximityProviderGms(Context context)
    {
        _context = context;
        _regions = new GHashtable<String, GRegion>();
        _connected = false;
        // Every geofence request ID from this instance is prefixed with this value, so the
        // receiver skips events for fences of other sessions.
        _sessionId = Platform.getRandom4Hex();

        //  Prepare common PendingIntent that will go to the Receiver and then be redirected accordingly
        _intent = createUpdatesIntent();
    }

    
    /**
     * Releases the associated components:
     * - Unregisters the local broadcast receiver,
     * - Disconnects from the Google Play Services Client
     */
    private  void  disconnect()
    {
        // Each release step is guarded, so calling this twice, or before any connection, does
        // nothing.
        if (_receiver != null) {
            LocalBroadcastManager
                    .getInstance(_context)
                    .unregisterReceiver(_receiver);

            _receiver = null;
        }

        // Clearing _client means the next startMonitoring builds and connects a new client.
        if (null != _client) {
            _client.disconnect();
            _client = null;

            //  Client was disconnected 
            _connected = false;
        }
    }


    /**
     * Connects to Google Play Services, then creates and registers the local receiver.
     * Each step is skipped if it has already been done.
     */
    private void connectAndRegisterReceiver()
    {
        //  Prepare the client and connect
        if (null == _client) {
            // The connection is asynchronous, and geofences are added from onConnected(), not
            // here. While a connection is pending, further calls only store regions, and this
            // method skips the pieces that already exist.
            _client = GooglePlayServicesUtil.createLocationClient(_context, this, this);
            _client.connect();
        }

        // Our broadcast receiver
        if (_receiver == null) {
            // It is registered on the local broadcast manager, so only in-app broadcasts with the
            // PROCESS_UPDATES action reach it.
            _receiver = new ProximityReceiverLocal();

            // Subscribe for notifications.
            LocalBroadcastManager
                    .getInstance(_context)
                    .registerReceiver(_receiver, new IntentFilter("com.briroto.android.hal.gms.geofence.action.PROCESS_UPDATES"));
        }
    }


    /**
     * Builds the PendingIntent that is passed along with geofence registrations.
     * It targets GeofenceUpdatesBroadcastReceiver with the RECEIVE_UPDATES action.
     *
     * @return  PendingIntent for subscriptions via Google Play Services' client
     */
    private  PendingIntent  createUpdatesIntent()
    {
        //  Build the intent that receives the geofence updates
        Intent intent = new Intent(_context, GeofenceUpdatesBroadcastReceiver.class);
        intent.setAction("com.briroto.android.hal.gms.geofence.action.RECEIVE_UPDATES");

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call. It
        // is built once and shared by all geofence registrations, and FLAG_MUTABLE lets Play
        // Services add the event data when it fires.
        return PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
    }


    /**
     * Registered the items in _regions with GMS
     * Every GRegion represents a valid geofence that needs to be created.
     * This creates them all and assigns them a pending intent (_intent).
     */
    private void registerAllGeofences()
    {
        //  How many regions do we need to manage?
        int size = _regions.size();
        // Called from onConnected(); with no stored regions nothing is added, though the client
        // stays connected.
        if (0 == size) {
            //  None? Quietly exit.
            return;
        }

        //  Allocate space for that many Geofences
        Vector<Geofence> vector = new Vector<Geofence>(size);

        //  Add all the defined regions to this
        for (GRegion region : _regions.values()) {
            // Every stored region is sent on each connection, including regions registered before
            // a reconnect.
            Geofence geofence = buildGeofence(region);
            vector.addElement(geofence);
        }

        //  Then request them all to be registered
        _client.addGeofences(vector, _intent);
    }


    private String  getRegionAction(Context context)
    {
        return "com.briroto.android.hal.proximity.REGION";
    }

    
    private Geofence buildGeofence(GRegion region)
    {
        Geofence.Builder builder = new Geofence.Builder();

        //  CircularRegion defines itself as lat/lng/radius
        builder.setCircularRegion(region.getLatitude(), region.getLongitude(), (float) region.getRadius());

        //  Prefix the region ID with the session ID so our own events can be recognized
        String id = _sessionId + "," + region.getId();
        // Example: session "a1b2" and region "home" give "a1b2,home"; the receiver splits at the
        // first comma to get "home" back.
        builder.setRequestId(id);

        //  Never expire
        builder.setExpirationDuration(-1L);

        //  Entry and exit (1 | 2) are all we are interested in at this time.
        builder.setTransitionTypes(3);

        //  Construct and return the object defined by the above
        return builder.build();
    }

    // implement GProximityProvider
    @Override
    public  void    setProximityListener(GProximityListener listener)
    {
        _listener = listener;
    }


    // implement GProximityProvider
    @Override
    public  void    startMonitoring(GRegion region)
    {
        //  Was this region already added?
        if (_regions.contains(region)) {
            // An already stored region is neither stored again nor re-registered.
            return;
        }

        //  Save this as a new region for this session
        _regions.put(region.getId(), region);

        //  Are we already connected to GMS and have the client?
        if (_connected) {
            //  Yes, just add the geofence
            Vector<Geofence> vector = new Vector<Geofence>();
            // Only the new region is sent; geofences already registered stay in place.
            vector.addElement(buildGeofence(region));

            //  Then request that it be registered
            _client.addGeofences(vector, _intent);
        }
        else {
            //  No, we will need to establish all that first.
            //  Connect client to GMS, and create/register the local BroadcastReceiver
            // Note that this ends up calling onConnected()
            connectAndRegisterReceiver();
        }
    }


    /**
     * Receives geofence updates relayed through the local broadcast manager and reports entries
     * and exits of this session's regions to the listener.
     */
    public  class   ProximityReceiverLocal  extends BroadcastReceiver
    {
        @Override
        public  void  onReceive(Context context, Intent intent)
        {
    //
    //  NOTE! NO EXCEPTION MAY PASS THROUGH THE onReceive()!
    //
            try {
                //  Sanity
                if (null == _listener) {
                    // Without a listener the event is dropped, not queued.
                    return;
                }

                //  Extract the geofence event object
                Bundle extras = intent.getExtras();
                // The Play Services event arrives wrapped as EXTRA_INTENT inside the relayed
                // broadcast. A missing extra throws, and the catch below swallows it.
                Intent extraIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                LocationClient.GeofencingEvent event = GooglePlayServicesUtil.getGeofencingEventFromIntent(context, extraIntent);

                //  Verify event is not null (not likely) or in error
                if (null == event || event.hasError()) {
                    return;
                }

                //  What are we receiving; ENTER (1) or EXIT (2)?  Let's not handle anything else.
                int transition = event.getGeofenceTransition();
                // Mask 3 keeps enter (1) and exit (2). A value that passes the mask but is neither
                // exactly 1 nor 2 reports nothing below.
                if (0 == (transition & 3)) {
                    return;
                }

                //  For all geofences included in this event...
                List<Geofence> fences = event.getTriggeringGeofences();
                for (int i = 0; i < fences.size(); ++i) {
                    //  Pull out the string with our session ID/region ID (should match) and split it
                    Geofence fence = fences.get(i);
                    // The split is at the first comma, so a region ID that itself contains commas
                    // is kept whole.
                    String reqId = fence.getRequestId();

                    //  Make sure it's ours by checking the session ID
                    if (!reqId.startsWith(_sessionId)) {
                        // Fences registered under another session ID belong to a different
                        // provider instance.
                        continue;
                    }

                    //  Parse out the Briroto region ID
                    String id = reqId.substring(reqId.indexOf(",") + 1);

                    //  Use that to find the correct GRegion object
                    GRegion region = _regions.get(id);
                    // The region may have been stopped after the fence fired; such events are
                    // ignored.
                    if (null == region) {
                        continue;
                    }

                    //  Report location event to listener
                    if (1 == transition) {
                        _listener.regionEntered(region);
                    }
                    else if (2 == transition) {
                        _listener.regionLeft(region);
                    }
                }
            }
            catch (Throwable t) {
                //  Suppress
            }
        }
    }

    // implement GProximityProvider
    @Override
    public  void    stopMonitoring(GRegion region)
    {
        //  If we are connected, tell the client to remove this geofence
        if (_connected) {
            //  Create a list of one
            Vector<String> vector = new Vector<String>(1);

            //  Geofences are mapped, when created, by ID, so let's kill one of them
            vector.addElement(_sessionId + "," + region.getId());

            //  Make the client remove it
            _client.removeGeofences(vector);
        }

        //  Remove it from our local list of intended-to-be-active
        _regions.remove(region.getId());

        //  If no regions remain, we are done!
        if (0 == _regions.size()) {
            // Once the last region is gone, the receiver and client are released, and the next
            // startMonitoring reconnects from scratch.
            disconnect();
        }
    }


    /**
     * startMonitoring(GArray<GRegion> regions)
     * A list of multiple regions to activate simultaneously
     * @param regions   List of GRegion objects to create
     */
    @Override
    public  void    startMonitoring(GArray<GRegion> regions)
    {
        //  Add all new regions
        for (GRegion region : regions) {
            //  Was this region already added?
            if (_regions.contains(region)) {
                continue;
            }

            //  Save this as a new region for this session
            _regions.put(region.getId(), region);
        }

        //  Are we already connected to GMS and have the client?
        if (_connected) {
            //  Yes, just add the geofence
            Vector<Geofence> vector = new Vector<Geofence>(regions.length());

            //  Add all regions
            for (GRegion region : regions) {
                vector.addElement(buildGeofence(region));
            }
            
            //  Then request that it be registered
            _client.addGeofences(vector, _intent);
        }
        else {
            //  No, we will need to establish all that first.
            //  Connect client to GMS, and create/register the local BroadcastReceiver
            // Note that this ends up calling onConnected()
            connectAndRegisterReceiver();
        }
    }


    /**
     * Remove all registered geofences and disconnect from Google Play Services
     * @return  list of all registered regions
     */
    @Override
    public GArray<GRegion>  detachRegions()
    {
        //  Make a list with an element for each item in the registry
        GVector<GRegion> list = new GVector<GRegion>(_regions.size());

        //  Add them all
        for (GRegion region : _regions.values()) {
            // The regions are copied first because stopMonitoring removes entries from _regions,
            // which would disturb iterating it directly.
            list.addElement(region);
        }

        //  Then stop monitoring each one
        for (GRegion region : list) {
            stopMonitoring(region);
        }

        // If any regions were stored, _regions is now empty and the provider is disconnected; the
        // caller receives the regions that were active.
        return list;
    }


    //  ----------------  implement GooglePlayServicesClient.ConnectionCallbacks  ----------------

    /**
     * Called by Location Services when the request to connect the
     * client finishes successfully. At this point, you can
     * request the current location or start periodic updates
     */
    @Override
    public  void    onConnected(Bundle dataBundle)
    {
        //  Save the fact that the client is ready to use
        _connected = true;

        //  Perform a series of geofence add operations consisting of each of the intended regions
        registerAllGeofences();
    }


    /**
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public  void    onDisconnected()
    {
        //  Client system has been disconnected. This is different than the client's disconnect() since it can happen spontaneously
        _connected = false;
    }


    //  GooglePlayServicesClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        //  Release the failed client so the next startMonitoring connects again
        disconnect();
    }


    /**
     * Treated like a dropped connection: geofence changes are not sent to the client until
     * onConnected() runs again.
     */
    @Override
    public  void    onNetworkLost()
    {
        //  Save the fact that the client is no longer available
        _connected = false;
    }

    // implement GProximityProvider (currently ignored)
    @Override
    public  void    locationChanged(GLocation location)
    {
        // no-op
    }

    //
    //  Setup
    //

    private boolean                     _connected;
    private String                      _sessionId;
    private GProximityListener          _listener;
    private Context                     _context;
    /**
     * Non-null from the first startMonitoring until the last region is stopped or the connection
     * fails; it is non-null but not connected while the connection is pending.
     */
    private LocationClient              _client;
    private PendingIntent               _intent;

    //  Registry of regions "clients" has given us to activate
    private GHashtable<String, GRegion>  _regions;
    /**
     * Non-null exactly while the local receiver is registered.
     */
    private ProximityReceiverLocal      _receiver;
}
