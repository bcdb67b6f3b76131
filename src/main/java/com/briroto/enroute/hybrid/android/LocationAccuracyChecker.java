/*
 * Asks Google Play services whether the device's location settings satisfy a high-accuracy request
 * and reports the answer to a Cordova callback. requestLocationAccuracy returns at once, and the
 * completion listener sends the result later. The result is OK when network, GPS and Bluetooth
 * location are all usable and an error otherwise. If the settings check fails, the error carries
 * its status code.
 */
package com.briroto.enroute.hybrid.android;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class LocationAccuracyChecker {
    public LocationAccuracyChecker()
    {
    }

    public static void requestLocationAccuracy(final Context context, final CallbackContext callbackContext)
    {
        LocationRequest locationRequest = new LocationRequest();
        // The request is built only to query settings at high-accuracy priority; no location
        // updates are requested with it.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult with ApiException.class rethrows a failed check as ApiException,
                    // which the catch turns into an error result.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    LocationSettingsStates state = response.getLocationSettingsStates();
                    // All three states must be usable; for example, a device with GPS and network
                    // on but Bluetooth location off gets the error result.
                    if (state.isNetworkLocationUsable() && state.isGpsUsable() && state.isBleUsable()) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, "High accuracy available");
                        callbackContext.sendPluginResult(result);
                    } else {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, "High accuracy not available");
                        callbackContext.sendPluginResult(result);
                    }
                } catch (ApiException e) {
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Status code: " + e.getStatusCode());
                    callbackContext.sendPluginResult(result);
                }
            }
        });
    }
}
