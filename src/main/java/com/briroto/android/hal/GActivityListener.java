package com.briroto.android.hal;

/**
 * Receives the activity recognized by a GActivityProvider, with its confidence.
 */
public interface GActivityListener
{
    void activityRecognized(int activity, int confidence);
}
