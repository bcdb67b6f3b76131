/*
 * Holds one pickup item read from a GPrimitive record. The constructor reads every field once by
 * its key, and each getter returns the stored value unchanged.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPickupItem;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Class representing an item for a pickup
 */
class PickupItemImpl implements GPickupItem
{
    /**
     * The record's own string id, read from "id", is separate from itemId and pickupId, which are
     * numeric.
     */
    private String recordId;
    private long itemId;
    private long pickupId;
    private long quantity;
    private String status;
    private String name;
    private String description;
    private String location;
    private String foreignId;
    private long createdTime;
    private long updatedTime;
    private String avatarUrl;

    /**** PickupItemImpl ****/

    public PickupItemImpl(GPrimitive src)
    {
        // Every key is read once; the item does not track later changes to src.
        recordId = src.getString(Helpers.staticString("id"));
        itemId = src.getLong(Helpers.staticString("item_id"));
        pickupId = src.getLong(Helpers.staticString("pickup_id"));
        // Quantity is kept as the long read from "quantity", with no range check.
        quantity = src.getLong(Helpers.staticString("quantity"));
        status = src.getString(Helpers.staticString("status"));
        name = src.getString(Helpers.staticString("name"));
        description = src.getString(Helpers.staticString("description"));
        location = src.getString(Helpers.staticString("location"));
        foreignId = src.getString(Helpers.staticString("foreign_id"));
        // Both timestamps are stored exactly as read, with no conversion.
        createdTime = src.getLong(Helpers.staticString("created_time"));
        updatedTime = src.getLong(Helpers.staticString("updated_time"));
        avatarUrl = src.getString(Helpers.staticString("avatar_url"));
    }

    /**** GPickupItem ****/

    @Override
    public String getId()
    {
        // Returns the string record id, not the numeric itemId.
        return recordId;
    }

    @Override
    public long getItemId()
    {
        return itemId;
    }

    @Override
    public long getPickupId()
    {
        return pickupId;
    }

    @Override
    public long getQuantity()
    {
        return quantity;
    }

    @Override
    public String getStatus()
    {
        return status;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getLocation()
    {
        return location;
    }

    @Override
    public String getForeignId()
    {
        return foreignId;
    }

    @Override
    public long getCreatedTime()
    {
        return createdTime;
    }

    @Override
    public long getUpdatedTime()
    {
        return updatedTime;
    }

    @Override
    public String getAvatarUrl()
    {
        return avatarUrl;
    }
}
