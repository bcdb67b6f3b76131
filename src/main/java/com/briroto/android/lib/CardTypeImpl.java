/*
 * Holds a card type's id, name, category and description, plus its notifications, which are kept
 * twice: in arrival order in a vector and keyed by their "type" string in a hashtable.
 * addNotification adds to both together and clearNotifications empties both, so the ordered list
 * and the type lookup stay in step.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class CardTypeImpl implements GCardTypePrivate
{
    // El constructor.
    public CardTypeImpl()
    {
        _notifications = new GVector<GPrimitive>();
        _notificationsByType = new GHashtable<String, GPrimitive>();
    }

    @Override
    public void addNotification(GPrimitive notification)
    {
        String type = notification.getString(Helpers.staticString("type"));
        // Only the first notification for a given type is kept, and any with a missing or empty
        // type is dropped without notice. Example: adding A (type "x"), then B (type "x"), then C
        // (type "y") leaves the list as [A, C], and a lookup of "x" returns A.
        if (!Helpers.isEmpty(type) && !_notificationsByType.containsKey(type))
        {
            _notifications.addElement(notification);
            _notificationsByType.put(type, notification);
        }
    }

    @Override
    public void clearNotifications()
    {
        _notifications.removeAllElements();
        _notificationsByType.clear();
    }

    @Override
    public GPrimitive findNotificationByType(String type)
    {
        // Returns null when no notification of that type has been added since the last clear.
        return _notificationsByType.get(type);
    }

    @Override
    public String getCategory()
    {
        return _category;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public GArray<GPrimitive> getNotifications()
    {
        // Returns the internal vector itself, not a copy, so later adds and clears show through
        // it.
        return _notifications;
    }

    @Override
    public void setCategory(String category)
    {
        _category = category;
    }

    @Override
    public void setDescription(String description)
    {
        _description = description;
    }

    @Override
    public void setId(String id)
    {
        _id = id;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    private GVector<GPrimitive>         _notifications;
    private GHashtable<String, GPrimitive> _notificationsByType;
    private String                      _id;
    private String                      _name;
    private String                      _category;
    private String                      _description;
}
