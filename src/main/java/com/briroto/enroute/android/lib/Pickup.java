/*
 * Holds one pickup parsed from a server record. A later copy can be folded into an existing
 * instance through merge, so objects that already hold this pickup see the new values. The
 * constructor reads times, ids, phase, notes, chat room, customer name, metadata, order items,
 * agent messages and arrival data. Optional numeric fields use -1 when absent. merge overwrites
 * most fields from the other pickup, but keeps the current ticket and phase when the other has
 * none. It also refills the metadata and message vectors in place instead of swapping them. The id
 * is set only by the constructor.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.api.GPickupArrivalDataBuilder;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GCustomerMessage;
import com.briroto.enroute.android.api.GOrderItem;
import com.briroto.enroute.android.api.GPickup;

/**
 * Briroto EnRoute Pickup.
 * This should only be used internally by the EnRoute library.
 */
class Pickup implements GPickupPrivate
{
    public Pickup(GPrimitive pickup)
    {
        // Holds the raw chat channel number before it is turned into a room id string.
        long chhanInfo;

        // Parse basic information

        _id = pickup.getString(H.str("id"));
        _createdTime = pickup.getLong(H.str("created_time"));
        _dueTime = pickup.getLong(H.str("due_time"));
        // -1 marks an absent completed time. The arrived time, agent id and manual ETA below
        // follow the same convention.
        _completedTime = pickup.hasKey(H.str("completed_time")) ? pickup.getLong(H.str("completed_time")) : -1;
        _arrivedTime = pickup.hasKey(H.str("arrived_time")) ? pickup.getLong(H.str("arrived_time")) : -1;
        _foreignId = pickup.getString(H.str("foreign_id"));
        _agentId = pickup.hasKey(H.str("agent_id")) ? pickup.getLong(H.str("agent_id")) : -1;
        _manualEta = pickup.hasKey(H.str("manual_eta")) ? pickup.getLong(H.str("manual_eta")) : -1;
        _description = pickup.getString(H.str("description"));
        _phase = pickup.getString(H.str("phase"));
        _notes = pickup.getString(H.str("notes"));
        chhanInfo = pickup.hasKey(H.str("chat_channel")) ? pickup.getLong(H.str("chat_channel")) : -1;
        // A channel number of 0 or more becomes the room id via Helpers.toString. A missing key
        // gives -1 and so a null room id, which getChatRoomId then returns.
        _chatRoomId = (chhanInfo >= 0) ? Helpers.toString(chhanInfo) : null;

        // Provide default phase value

        if (_phase == null) {
            // A record with no phase gets the unknown-phase constant. merge treats that constant
            // as "no phase" and will not let it overwrite a real one.
            _phase = EnRouteConstants.PHASE_PROPERTY_UNKNOWN();
        }

        // Parse out the customer info

        _customerTicket = null;
        // The ticket never comes from the record. It is set only through setCustomerTicket or
        // merge.
        GPrimitive request = pickup.get(H.str("request"));
        if (request != null) {
            // The invite code and customer name come from the request section, so both stay null
            // when the record has no request.
            _inviteCode = request.getString(H.str("invite_code"));
            GPrimitive channels = request.get(H.str("delivery_channels"));
            if (channels != null) {
                GArray<GPrimitive> channelArray = channels.getArray();
                if (channelArray != null) {
                    // The first channel that has a non-null name wins and the loop stops. Example:
                    // channels [{no name}, {name "A"}, {name "B"}] give the customer name "A".
                    for (GPrimitive channel : channelArray) {
                        String name = channel.getString(H.str("name"));
                        if (name != null) {
                            _customerName = name;
                            break;
                        }
                    }
                }
            }
        }

        // Handle any additional metadata

        _metadata = new GVector<GPrimitive>();
        // Metadata is always a vector, empty when the record has none, so merge can clear and
        // refill it.
        GPrimitive metadata = pickup.get(H.str("metadata"));
        if (metadata != null) {
            for (GPrimitive meta : metadata.getArray()) {
                _metadata.addElement(meta);
            }
        }

        // Retrieve any order items

        GPrimitive items = pickup.get(H.str("items"));
        // Unlike metadata and messages, order items stay null when the record has no items key, so
        // getOrderItems can return null.
        if (items != null) {
            _orderItems = new GVector<GOrderItem>();
            for (GPrimitive item : items.getArray()) {
                _orderItems.addElement(new OrderItem(item));
            }
        }

        // Retrieve any messages from the agent

        _messages = new GVector<GCustomerMessage>();
        // Messages always get a vector, even an empty one, because merge clears and refills it
        // without a null check.
        GPrimitive messages = pickup.get(H.str("messages"));
        if (messages != null) {
            for (GPrimitive message : messages.getArray()) {
                _messages.addElement(new CustomerMessage(message));
            }
        }

        // Capture any arrival data that may have been set by
        // the customer

        GPrimitive pickupArrivalData = pickup.get(H.str("arrival_data"));
        // Only the arrival keys that are present are passed to the builder. Without arrival_data,
        // getCustomerArrivalData returns null.
        if (pickupArrivalData != null) {
            GPickupArrivalDataBuilder builder = BrirotoFactory.createPickupArrivalDataBuilder();
            if (pickupArrivalData.hasKey(H.str("stall"))) {
                builder.setStallLabel(pickupArrivalData.getString(H.str("stall")));
            }
            if (pickupArrivalData.hasKey(H.str("license_plate"))) {
                builder.setLicensePlate(pickupArrivalData.getString(H.str("license_plate")));
            }
            if (pickupArrivalData.hasKey(H.str("car_make"))) {
                builder.setCarMake(pickupArrivalData.getString(H.str("car_make")));
            }
            if (pickupArrivalData.hasKey(H.str("car_model"))) {
                builder.setCarModel(pickupArrivalData.getString(H.str("car_model")));
            }
            if (pickupArrivalData.hasKey(H.str("car_color"))) {
                builder.setCarColor(pickupArrivalData.getString(H.str("car_color")));
            }
            if (pickupArrivalData.hasKey(H.str("in_store_pickup"))) {
                builder.setPickupInStore(pickupArrivalData.getBool(H.str("in_store_pickup")));
            }
            _customerArrivalData = builder.getPickupArrivalData();
        }
    }

    /**
     * Copies another pickup's state into this one, keeping this instance's id and its vector
     * objects. The scalar fields are overwritten without condition, so -1 or null values from the
     * other pickup replace the current ones.
     */
    @Override
    public void merge(GPickup pickup)
    {
        _createdTime = pickup.getCreatedTime();
        _dueTime = pickup.getDueTime();
        _completedTime = pickup.getCompletedTime();
        _arrivedTime  = pickup.getArrivedTime();
        _foreignId = pickup.getForeignId();
        _agentId = pickup.getAgentId();
        _manualEta = pickup.getManualEta();
        _description = pickup.getDescription();
        _inviteCode = pickup.getInviteCode();
        _customerName = pickup.getCustomerName();
        _chatRoomId = pickup.getChatRoomId();
        _notes = pickup.getNotes();

        // Keep the existing ticket unless the other pickup has one

        if (pickup.getCustomerTicket() != null) {
            _customerTicket = pickup.getCustomerTicket();
        }
        String newPhase = pickup.getPhase();
        // The phase changes only to a real value. Example: with the current phase "x" and the
        // other's phase unknown or null, the phase stays "x".
        if ((newPhase != null) && !newPhase.equals(EnRouteConstants.PHASE_PROPERTY_UNKNOWN())) {
            _phase = pickup.getPhase();
        }
        // Cleared and refilled in place, so anyone holding the vector from getMetadata sees the
        // new entries.
        _metadata.removeAllElements();
        for (GPrimitive meta : pickup.getMetadata()) {
            _metadata.addElement(meta);
        }
        // If the other pickup has no order items, the existing items are kept. Otherwise the
        // vector is created if needed and then refilled.
        if (pickup.getOrderItems() != null) {
            if (_orderItems != null) {
                _orderItems.removeAllElements();
            } else {
                _orderItems = new GVector<GOrderItem>();
            }
            for (GOrderItem item : pickup.getOrderItems()) {
                _orderItems.addElement(item);
            }
        }
        // Replace the messages with those of the other pickup
        _messages.removeAllElements();
        // Messages are fully replaced by the other pickup's list, reusing the same vector object.
        for (GCustomerMessage message : pickup.getMessages()) {
            _messages.addElement(message);
        }
        // Copy over the arrival data
        _customerArrivalData = pickup.getCustomerArrivalData();
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    @Override
    public long getDueTime()
    {
        return _dueTime;
    }

    @Override
    public long getCompletedTime()
    {
        return _completedTime;
    }

    @Override
    public long getArrivedTime()
    {
        return _arrivedTime;
    }

    @Override
    public String getPhase()
    {
        return _phase;
    }

    @Override
    public String getForeignId()
    {
        return _foreignId;
    }

    @Override
    public GArray<GPrimitive> getMetadata()
    {
        return _metadata;
    }

    @Override
    public void setPhase(String phase)
    {
        // Sets the phase directly, with no unknown-phase check of the kind merge applies.
        _phase = phase;
    }

    @Override
    public long getAgentId()
    {
        return _agentId;
    }

    @Override
    public String getCustomerName()
    {
        return _customerName;
    }

    @Override
    public void setAgentId(long agentId)
    {
        _agentId = agentId;
    }

    @Override
    public GTicket getCustomerTicket()
    {
        return _customerTicket;
    }

    @Override
    public void setCustomerTicket(GTicket ticket)
    {
        _customerTicket = ticket;
    }

    @Override
    public GArray<GOrderItem> getOrderItems()
    {
        // Null when the source record had no items and no merge has supplied any.
        return _orderItems;
    }

    @Override
    public GPickupArrivalData getCustomerArrivalData()
    {
        return _customerArrivalData;
    }

    @Override
    public GArray<GCustomerMessage> getMessages()
    {
        return _messages;
    }

    @Override
    public long getManualEta()
    {
        return _manualEta;
    }

    @Override
    public String getChatRoomId()
    {
        return _chatRoomId;
    }

    @Override
    public String getNotes()
    {
        return _notes;
    }

    private String _id;
    private long _createdTime;
    private long _dueTime;
    private long _completedTime;
    private long _arrivedTime;
    private String _foreignId;
    private long _agentId;
    private long _manualEta;
    private String _description;
    private String _phase;
    private String _notes;
    private String _chatRoomId;
    private GTicket _customerTicket;
    private String _inviteCode;
    private String _customerName;
    private GVector<GPrimitive> _metadata;
    private GVector<GOrderItem> _orderItems;
    private GVector<GCustomerMessage> _messages;
    private GPickupArrivalData _customerArrivalData;
}
