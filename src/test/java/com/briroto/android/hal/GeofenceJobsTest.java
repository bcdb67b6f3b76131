/*
 * Checks the two ways geofence events reach the SDK. With the SDK running, ACTION_APP_REGION
 * broadcasts reach the location manager's listeners, and a raw Play services delivery makes no
 * such broadcast. With no SDK running, deliveries go to ProximityReceiver, which turns each fence
 * of an entry or exit into one ACTION_APP_REGION broadcast. region sends one app broadcast,
 * geofencing builds an intent shaped like a Play services event, and regionsSent reads back every
 * app-region broadcast as id:transition text.
 */
package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.gms.gms11.location.GeofenceUpdatesBroadcastReceiver;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.HostTest;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Geofence events, as the system delivers them, reach the running SDK's location manager.
 */
public class GeofenceJobsTest extends HostTest
{
    private final Application _app = RuntimeEnvironment.getApplication();
    private ServiceController<BrirotoService> _service;

    @After
    public void stopService()
    {
        if (null != _service)
            _service.destroy();
    }

    private void region(String id, int transition)
    {
        // setPackage limits the broadcast to this app's receivers.
        Intent intent = new Intent(ProximityReceiver.ACTION_APP_REGION).setPackage(_app.getPackageName());
        // A null id leaves the extra out, which is the no-region case.
        if (null != id)
            intent.putExtra(ProximityReceiver.EXTRA_REGION_ID, id);
        _app.sendBroadcast(intent.putExtra(ProximityReceiver.EXTRA_TRANSITION, transition));
        // Running posted work here delivers the broadcast before the caller checks what was heard.
        host.idle();
    }

    @Test
    public void regionEventsReachTheLocationManager() throws Exception
    {
        String listener = login("alice", "alice-pass");
        host.await(listener, "{\\\"events\\\":16,", 20);
        // The service is started from the intent the SDK asked for, as the system would start it.
        _service = Robolectric.buildService(BrirotoService.class, shadowOf(_app).getNextStartedService()).create().startCommand(0, 1);

        List<String> heard = new ArrayList<>();
        GBriroto briroto = ManagerWrapper.instance().manager().getBriroto();
        briroto.getLocationManager().addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int events, Object object)
            {
                // Keeps only type 8 events with bit 16 or 32 set (0x30 is 16 | 32), recorded as
                // events:region id.
                if ((8 == type) && (0 != (events & 0x30)))
                    heard.add(events + ":" + ((GRegion) object).getId());
            }
        });

        // Transition 1 is heard as event 16 and transition 2 as 32, as the assertion below shows.
        region("dest-42", 1);
        region("dest-42", 2);
        // neither entry nor exit, or no region: nothing to tell
        region("dest-42", 4);
        region(null, 1);
        assertEquals(List.of("16:dest-42", "32:dest-42"), heard);

        // with the SDK running, a raw Play services delivery is left to the running provider
        int sent = shadowOf(_app).getBroadcastIntents().size();
        // An updates intent with no geofencing extras, sent straight to the Play services receiver
        // class.
        _app.sendBroadcast(new Intent(GeofenceUpdatesBroadcastReceiver.ACTION_RECEIVE_UPDATES).setClass(_app, GeofenceUpdatesBroadcastReceiver.class));
        host.idle();
        // Nothing new is heard, and no app-region broadcast followed the delivery.
        assertEquals(List.of("16:dest-42", "32:dest-42"), heard);
        assertFalse(shadowOf(_app).getBroadcastIntents().subList(sent, shadowOf(_app).getBroadcastIntents().size()).stream()
                .anyMatch(i -> ProximityReceiver.ACTION_APP_REGION.equals(i.getAction())));
    }

    /** A geofencing event as Play services puts it into the intent: the fences go parcelled. */
    private Intent geofencing(String action, Class<?> receiver, int transition, String... ids)
    {
        // Each fence goes into its own byte array, and the list of arrays is put under the
        // geofence list extra.
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : ids)
        {
            // The parcel is recycled after marshall, which returns its bytes as a new array.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(47.62, -122.35, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(3).build()).writeToParcel(parcel, 0);
            fences.add(parcel.marshall());
            parcel.recycle();
        }
        // Transition 1 is an entry, 2 an exit and 4 a dwell, following the Geofence constants; the
        // fences' own types of 3 allow entry and exit.
        return new Intent(action).setClass(_app, receiver).putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    private List<String> regionsSent()
    {
        host.idle();
        // Reads every broadcast sent since the test began, not only new ones, so each call returns
        // the whole list so far.
        return shadowOf(_app).getBroadcastIntents().stream().filter(i -> ProximityReceiver.ACTION_APP_REGION.equals(i.getAction()))
                .map(i -> i.getStringExtra(ProximityReceiver.EXTRA_REGION_ID) + ":" + i.getIntExtra(ProximityReceiver.EXTRA_TRANSITION, 0))
                .collect(Collectors.toList());
    }

    @Test
    public void coldDeliveryBecomesRegionEvents() throws Exception
    {
        // no SDK runs: the delivery is handed to the proximity receiver, which finds no geofencing event in it
        _app.sendBroadcast(new Intent(GeofenceUpdatesBroadcastReceiver.ACTION_RECEIVE_UPDATES).setClass(_app, GeofenceUpdatesBroadcastReceiver.class));
        host.idle();
        List<Intent> sent = shadowOf(_app).getBroadcastIntents();
        // The delivery is passed on as ACTION_HAL_REGION, addressed to ProximityReceiver by class
        // name.
        assertTrue(sent.stream().anyMatch(i -> ProximityReceiver.ACTION_HAL_REGION.equals(i.getAction())
                && ProximityReceiver.class.getName().equals(i.getComponent().getClassName())));
        assertEquals(List.of(), regionsSent());

        // a dwell, or an event in error, is dropped too
        _app.sendBroadcast(geofencing(ProximityReceiver.ACTION_HAL_REGION, ProximityReceiver.class, 4, "a1b2,dest-42"));
        // With gms_error_code set the event counts as failed, so even an entry is dropped.
        _app.sendBroadcast(geofencing(ProximityReceiver.ACTION_HAL_REGION, ProximityReceiver.class, 1, "a1b2,dest-42").putExtra("gms_error_code", 1000));
        assertEquals(List.of(), regionsSent());

        // an entry and an exit, of two fences each, straight to the proximity receiver or through the updates receiver
        _app.sendBroadcast(geofencing(ProximityReceiver.ACTION_HAL_REGION, ProximityReceiver.class, 1, "a1b2,dest-42", "a1b2,dest-43"));
        _app.sendBroadcast(geofencing(GeofenceUpdatesBroadcastReceiver.ACTION_RECEIVE_UPDATES, GeofenceUpdatesBroadcastReceiver.class, 2, "a1b2,dest-42", "a1b2,dest-43"));
        // In sending order: both fences of the entry with 1, then both of the exit with 2,
        // whichever receiver took them; the ids pass through whole, comma included.
        assertEquals(List.of("a1b2,dest-42:1", "a1b2,dest-43:1", "a1b2,dest-42:2", "a1b2,dest-43:2"), regionsSent());
    }
}
