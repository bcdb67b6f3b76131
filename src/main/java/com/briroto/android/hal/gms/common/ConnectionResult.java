package com.briroto.android.hal.gms.common;

/**
 * Result of a failed Play Services connection, handed to
 * GooglePlayServicesClient.OnConnectionFailedListener. The version-specific subclass holds the
 * native result.
 */
public abstract class ConnectionResult {
}
