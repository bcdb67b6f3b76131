/*
 * Package-private interface that adds merge and per-field setters (foreign id, avatar URL, name,
 * quantity, status, location) to the public order item.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GOrderItem;

interface GOrderItemPrivate extends GOrderItem
{
    void merge(GOrderItem o);

    void setForeignId(String foreignId);

    void setAvatarUrl(String avatarUrl);

    void setName(String name);
    
    void setQuantity(long quantity);
    
    void setStatus(String status);

    void setLocation(String location);
}
