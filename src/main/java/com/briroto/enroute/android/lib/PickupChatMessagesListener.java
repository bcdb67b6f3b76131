package com.briroto.enroute.android.lib;

import com.briroto.android.api.GChatManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GPickup;

/**
 * Briroto EnRoute Pickup Chat Messages Listener.
 * This should only be used internally by the EnRoute library.
 */
class PickupChatMessagesListener implements GEventListener
{
    /**
     * Registers with the chat manager on construction, and stop must be called to unregister. When
     * there is no chat manager nothing is registered, and stop does nothing.
     */
    public PickupChatMessagesListener(GEnRouteManagerPrivate enRouteManager)
    {
        _pickupManager = (GPickupManagerPrivate)enRouteManager.getPickupManager();
        _chatManager = enRouteManager.getBriroto().getChatManager();
        if (_chatManager != null) {
            _chatManager.addListener(Helpers.wrapThis(this));
        }
    }

    public void stop()
    {
        if (_chatManager != null) {
            _chatManager.removeListener(Helpers.wrapThis(this));
        }
    }

    private GPickup findPickupForRoomId(String roomId)
    {
        // Handle room ID parse failure

        if (roomId == null) {
            return null;
        }

        // Look for a pickup with an equivalent room ID

        GArray<GPickup> pickups = _pickupManager.getPickups();
        // A linear scan in which the first pickup whose room id matches wins.
        for (int i=0, len=pickups.length(); i<len; ++i) {
            GPickup pickup = pickups.at(i);
            if (Helpers.safeEquals(pickup.getChatRoomId(), roomId)) {
                return pickup;
            }
        }

        // None found

        return null;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int code, int why, Object extra)
    {
        // Chat room events (31) with any of the flags in 0x15 set
        if ((31 == code) && ((why & 0x15) != 0))
        {
            // extra is treated as the room id string. A non-string value would throw
            // ClassCastException.
            GPickup pickup = findPickupForRoomId((String)extra);
            if (pickup != null) {
                Helpers.log(1, Helpers.staticString("PickupChatMessagesListener.eventsOccurred spreading pickup"));
                _pickupManager.spreadPickupChatMessagesChanged(pickup);
            }
        }
    }

    private GPickupManagerPrivate _pickupManager;
    private GChatManager _chatManager;
}
