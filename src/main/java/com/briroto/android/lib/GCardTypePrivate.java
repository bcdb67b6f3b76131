/*
 * A card type: id, name, category and description, plus a list of notification entries stored as
 * raw GPrimitive values.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A card type and the notifications configured for it.
 */
public interface GCardTypePrivate extends GCommon
{
    String getId();
    void setId(String id);
    String getName();
    void setName(String name);
    String getCategory();
    void setCategory(String category);
    String getDescription();
    void setDescription(String description);

    GArray<GPrimitive> getNotifications();
    /**
     * Entries are looked up by a type string. clearNotifications followed by addNotification calls
     * rebuilds the list.
     */
    GPrimitive findNotificationByType(String type);
    void addNotification(GPrimitive notification);
    void clearNotifications();
}
