package com.briroto.enroute.android.api;

import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A container representing orders from customers awaiting pickup.
 */
public interface GPickup extends GCommon
{
    /**
     * The unique server id for the pickup.
     * @return the pickup id
     */
    String getId();

    /**
     * The foreign id of the pickup.
     * @return foreign id
     */
    String getForeignId();

    /**
     * The display name of the customer.
     * @return the customer name
     */
    String getCustomerName();

    /**
     * The estimate time of the pickup.
     * @return the estimated time
     */
    long getManualEta();

    /**
     * The epoch time in milliseconds when the pickup is due.
     * @return the due time
     */
    long getDueTime();

    /**
     * The creation epoch time in milliseconds.
     * @return the creation time
     */
    long getCreatedTime();

    /**
     * The current phase of the pickup.
     * @return the phase
     */
    String getPhase();

    /**
     * The briroto ticket for the customer.
     * @return the ticket
     */
    GTicket getCustomerTicket();

    /**
     * List of items associated with the order
     * @return the order items
     */
    GArray<GOrderItem> getOrderItems();

    /**
     * List of questions associated with this pickup.
     * @return the messages
     */
    GArray<GCustomerMessage> getMessages();

    /**
     * The id of the agent the pickup is currently assigned to.
     * @return the agent id
     */
    long getAgentId();

    /**
     * Invitation code associated with the operation
     * @return the code
     */
    String getInviteCode();

    /**
     * Gets the arrival data for this pickup.
     * @return the arrival data
     */
    GPickupArrivalData getCustomerArrivalData();

    /**
     * A description of the order, such as a note left by the customer describing it in detail.
     * @return the description
     */
    String getDescription();

    /**
     * The identifier for the chatroom
     * @return room id
     */
    String getChatRoomId();

    /**
     * Time pickup changed to completed phase
     * @return changed time
     */
    long getCompletedTime();

    /**
     * Time pickup changed to arrived phase
     * @return changed time
     */
    long getArrivedTime();

    /**
     * The notes associated with the pick up
     * @return the notes
     */
    String getNotes();

    /**
     * Returns metadata associated with the pickup.
     * @return metadata list
     */
    GArray<GPrimitive> getMetadata();
}
