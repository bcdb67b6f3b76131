package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * One item of a pickup order.
 */
public interface GPickupItem extends GCommon
{
    String getId();

    long getItemId();

    long getPickupId();

    String getForeignId();

    String getName();

    String getDescription();

    long getQuantity();

    String getStatus();

    /**
     * Returns where the item is kept.
     */
    String getLocation();

    String getAvatarUrl();

    long getCreatedTime();

    long getUpdatedTime();
}
