/*
 * Callbacks for entering and leaving a monitored GRegion.
 */
package com.briroto.android.core;

public interface GProximityListener
{
    void regionEntered(GRegion region);

    void regionLeft(GRegion region);
}
