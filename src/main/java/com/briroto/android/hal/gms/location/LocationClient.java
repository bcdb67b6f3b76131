package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.briroto.android.lib.Debug;

import java.util.List;

/**
 * Client for fused location updates and geofences. The version-specific subclass reaches the
 * native client.
 */
public abstract class LocationClient {
    /**
     * A geofence transition read from the intent that Play Services delivered.
     */
    public interface GeofencingEvent {
        int getGeofenceTransition();

        List<Geofence> getTriggeringGeofences();

        boolean hasError();
    }

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);

        void onRemoveGeofencesByRequestIdsResult(int statusCode);
    }

    /**
     * Reports failed geofence requests to the log. Status 0 is success.
     */
    private static class GeofencesResultLogger implements OnAddGeofencesResultListener, OnRemoveGeofencesResultListener {
        public void onAddGeofencesResult(int statusCode) {
            if (0 != statusCode) {
                Debug.log(4, "[LocationClient] Adding geofences failed: " + statusCode);
            }
        }

        public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
            if (0 != statusCode) {
                Debug.log(4, "[LocationClient] Removing geofences failed: " + statusCode);
            }
        }

        public void onRemoveGeofencesByRequestIdsResult(int statusCode) {
            if (0 != statusCode) {
                Debug.log(4, "[LocationClient] Removing geofences failed: " + statusCode);
            }
        }
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract Location getLastLocation();

    public abstract void requestLocationUpdates(LocationRequest request, LocationListener listener);

    public abstract void removeLocationUpdates(LocationListener listener);

    public abstract void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener);

    public abstract void removeGeofences(List<String> ids, OnRemoveGeofencesResultListener listener);

    public abstract void removeGeofences(PendingIntent intent, OnRemoveGeofencesResultListener listener);

    /**
     * Registers the geofences; a failure is only logged.
     */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent) {
        addGeofences(geofences, pendingIntent, new GeofencesResultLogger());
    }

    /**
     * Removes the geofences with these request IDs; a failure is only logged.
     */
    public void removeGeofences(List<String> ids) {
        removeGeofences(ids, new GeofencesResultLogger());
    }
}
