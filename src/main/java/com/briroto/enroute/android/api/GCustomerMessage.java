package com.briroto.enroute.android.api;

import com.briroto.android.core.GCommon;

/**
 * A question posted by the customer.
 */
public interface GCustomerMessage extends GCommon
{
    /**
     * The text of the message.
     * @return the message
     */
    String getMessage();

    /**
     * The epoch time is milliseconds of the creation time.
     * @return the time
     */
    long getCreatedTime();
}
