/*
 * Adapts a Play Services geofencing event read from an intent to the
 * LocationClient.GeofencingEvent interface. fromIntent is the only way to build one. Each getter
 * forwards to the wrapped native event, and the triggering geofences come back as a new list of
 * Geofence wrappers that hold the native objects by reference.
 */
package com.briroto.android.hal.gms.gms11.location;

import android.content.Intent;

import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.util.List;
import java.util.Vector;

/**
 * Reads a geofencing intent through the Play Services library's own GeofencingEvent.
 */
public class GeofencingEvent implements LocationClient.GeofencingEvent {
    private com.google.android.gms.location.GeofencingEvent event = null;

    private GeofencingEvent(com.google.android.gms.location.GeofencingEvent event) {
        this.event = event;
    }

    /**
     * Null when the intent carries no geofencing event.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        com.google.android.gms.location.GeofencingEvent event = com.google.android.gms.location.GeofencingEvent.fromIntent(intent);
        return (null == event) ? null : new GeofencingEvent(event);
    }

    public int getGeofenceTransition() {
        return event.getGeofenceTransition();
    }

    public List<Geofence> getTriggeringGeofences() {
        List<com.google.android.gms.location.Geofence> geofences = event.getTriggeringGeofences();
        // Sized to the native list's count, so it holds one wrapper per triggering geofence, in
        // the native order.
        Vector<Geofence> result = new Vector<Geofence>(geofences.size());
        // Iterates as Object because Geofence takes the native geofence untyped.
        for (Object geofence : geofences) {
            result.add(new Geofence(geofence));
        }
        return result;
    }

    public boolean hasError() {
        return event.hasError();
    }
}
