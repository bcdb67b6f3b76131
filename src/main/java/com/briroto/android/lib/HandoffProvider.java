package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * A handoff provider that watches for a flight and can build action links for it.
 */
interface HandoffProvider extends GHandoffProviderPrivate
{
    String getActionUri(int actionType);

    int getDisabledTicketFields();

    boolean isEnabled();

    void onFlightDetected(String flightId, GPrimitive profile, boolean handoffReady);
}
