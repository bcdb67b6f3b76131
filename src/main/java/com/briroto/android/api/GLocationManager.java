package com.briroto.android.api;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;

/**
 * Runs the location provider of the device and applies the location profiles.
 */
public interface GLocationManager extends GEventSink
{
    /**
     * Returns the latest location, or null.
     */
    GLocation getLocation();

    /**
     * Returns the state of location services.
     */
    int getLocationState();

    /**
     * Returns the location accuracy the user has authorized.
     */
    int getLocationAccuracyAuthorization();

    /**
     * Starts location updates.
     */
    int startLocation();

    /**
     * Stops location updates, unless other users still need them or force is set.
     */
    int stopLocation(boolean force);

    /**
     * Replaces the location provider.
     */
    void setLocationProvider(GLocationProvider provider);

    /**
     * Turns filtering of inaccurate locations on or off.
     */
    void enableFiltering(boolean enable);

    /**
     * Turns the automatic choice of location profiles on or off.
     */
    void enableProfiles(boolean enable);

    /**
     * Returns the profile in use.
     */
    GLocationProfile getCurrentProfile();

    /**
     * Replaces the settings of one location profile.
     */
    boolean updateProfile(GLocationProfile profile);

    /**
     * Passes a geofence transition reported by the system on to the region listeners.
     */
    void handleGeofence(String regionId, int transition);
}
