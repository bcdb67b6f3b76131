/*
 * Holds one customer message text and its creation time, read from the msg and created_time
 * entries of a primitive.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.enroute.android.api.GCustomerMessage;

class CustomerMessage
        implements GCustomerMessage
{
    public CustomerMessage(GPrimitive primitive)
    {
        _message = primitive.getString(StringLookup.lookup("msg"));
        _createdTime = primitive.getLong(StringLookup.lookup("created_time"));
    }

    /**
     * Both fields are overwritten unconditionally, so a null message or zero time in the
     * descendant replaces the current values; the descendant itself must be non-null.
     */
    public void merge(GCustomerMessage descendant)
    {
        _message = descendant.getMessage();
        _createdTime = descendant.getCreatedTime();
    }

    @Override
    public String getMessage()
    {
        return _message;
    }

    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    private String _message;
    private long _createdTime;
}
