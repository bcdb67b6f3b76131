package com.briroto.enroute.android.api;

import com.briroto.android.core.GCommon;

/**
 * A representation of an order item in a pickup.
 */
public interface GOrderItem extends GCommon
{
    /**
     * The unique server id for the order item.
     * @return the order item id
     */
    String getId();

    /**
     * The name of the order item to present to the user.
     * @return the item name
     */
    String getName();

    /**
     * The unique identifier of a location item
     * @return location id
     */
    String getLocation();

    /**
     * The quantity of the order item.
     * @return the quantity
     */
    long getQuantity();

    /**
     * The status of the order item.
     * @return the order item status
     */
    String getStatus();

    /**
     * Optional avatar url
     * @return the avatar
     */
    String getAvatarUrl();

    /**
     * An generic foreign id that could be product sku, category code etc...
     * @return the foreign id
     */
    String getForeignId();
}
