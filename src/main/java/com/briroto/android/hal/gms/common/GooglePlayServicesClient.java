package com.briroto.android.hal.gms.common;

import android.os.Bundle;

/**
 * Base of the Play Services clients. Holds the callback types that the app side implements; the
 * version-specific subclass bridges them to the native callbacks.
 */
public abstract class GooglePlayServicesClient {
    /**
     * Told when the client connects, or when its connection drops.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle dataBundle);

        void onDisconnected();
    }

    /**
     * Told when the client could not connect.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
