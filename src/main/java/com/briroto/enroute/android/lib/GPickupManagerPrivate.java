/*
 * Internal pickup manager contract with a start/stop lifecycle and isStarted, refreshes of all
 * pickups or of one ticket, and phase-update handling and phase extension. It also looks up
 * message text for phase, trigger and manual-ETA notifications, and spreads chat-message and
 * ticket-available changes for a single pickup.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GPickup;
import com.briroto.enroute.android.api.GPickupManager;

public interface GPickupManagerPrivate extends GPickupManager
{
    public void refresh(boolean between_sync);

    boolean start();
    void stop();

    void platformWasSynced();

    boolean isStarted();

    boolean onPhaseUpdateNotification(String pickupId, String phase);

    void refreshPickupWithCheckedPhase(String ticketId, GPrimitive configForPhase);
    /**
     * The two-argument overload adds a flag that controls whether listeners are notified after the
     * refresh.
     */
    void refreshPickup(String ticketId);
    void refreshPickup(String ticketId, boolean notifyListeners);

    boolean setPickupPhaseExtended(GPickup pickup, String phase, boolean extended);

    String getMessageForPhaseNotification(String phase, String phaseMap);
    String getMessageForTriggerNotification(String phaseKey, String phaseMap);
    String getMessageForManualEta(String phaseKey);

    void spreadPickupChatMessagesChanged(GPickup pickup);

    void spreadPickupTicketAvailable(GPickup pickup);
}
