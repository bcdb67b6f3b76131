package com.briroto.android.lib;

/**
 * A component that watches tickets and tells its listener when one arrives at its destination.
 * The platform, auto and hybrid trackers are arrival monitors.
 */
interface ArrivalMonitor extends BrirotoComponent
{
}
