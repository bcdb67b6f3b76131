package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;

/**
 * Client for activity recognition updates. Updates are delivered to the given PendingIntent and
 * read back with ActivityRecognitionResult.
 */
public abstract class ActivityRecognitionClient {
    public abstract void connect();

    public abstract void disconnect();

    public abstract void removeActivityUpdates(PendingIntent pendingIntent);

    public abstract void requestActivityUpdates(long detectionIntervalMillis, PendingIntent pendingIntent);
}
