package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Pickup operations and listener source. The PICKUPS_* flags in EnRouteEvents are its events.
 * Claim, unclaim, complete, phase and message calls report success as a boolean. The sendMessage
 * overload with expires takes an epoch time in milliseconds.
 */
public interface GPickupManager extends GSource
{
    /**
     * Refreshes the pickup manager.
     */
    void refresh();

    /**
     * Looks up a pickup by id.
     * @param id the pickup id
     * @return the pickup or null
     */
    GPickup findPickupById(String id);

    /**
     * Gets the list of pickups not associated with an agent.
     * @return the list of pickups
     */
    GArray<GPickup> getUnassignedPickups();

    /**
     * Gets the complete unfiltered list of pickups.
     * @return the list of pickups
     */
    GArray<GPickup> getPickups();

    /**
     * Gets the list of pickups belonging to the current agent.
     * @return the list of pickups
     */
    GArray<GPickup> getMyPickups();

    /**
     * Takes ownership of a pickup.
     * @param pickup the pickup
     * @return success
     */
    boolean claimPickup(GPickup pickup);

    /**
     * Gives up ownership of a pickup.
     * @param pickup the pickup
     * @return success
     */
    boolean unclaimPickup(GPickup pickup);

    /**
     * Completes a pickup.
     * @param pickup the pickup
     * @return success
     */
    boolean completePickup(GPickup pickup);

    /**
     * Updates the phase of a pick up.
     * @param pickup the pickup
     * @param phase the phase.
     * @return success
     */
    boolean setPickupPhase(GPickup pickup, String phase);

    /**
     * Sends a message for a pickup.
     * @param pickup the pickup
     * @param message the message
     * @return success
     */
    boolean sendMessage(GPickup pickup, String message);

    /**
     * Sends a message for a pickup.
     * @param pickup the pickup
     * @param message the message
     * @param expires the epoch time in milliseconds of the expiration of the message
     * @return success
     */
    boolean sendMessage(GPickup pickup, String message, long expires);
}
