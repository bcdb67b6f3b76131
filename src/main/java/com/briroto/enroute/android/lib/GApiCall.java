package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * One call to the EnRoute API, sent alone or in a batch.
 */
public interface GApiCall extends GCommon
{
    /**
     * The path of the call, below the API base.
     */
    String url();

    /**
     * The HTTP method of the call.
     */
    int methodType();

    /**
     * Whether the call may go in a batch.
     */
    boolean canBatch();

    /**
     * The JSON body, or null.
     */
    GPrimitive post();

    /**
     * The raw body of a call that is not JSON, or null.
     */
    byte[] postData();

    int postDataLength();

    /**
     * The content type of a raw body.
     */
    String contentType();

    /**
     * Reads the response of the call.
     */
    void parseResponse(GPrimitive response);

    /**
     * Passes the outcome on to the caller.
     */
    void processResult();

    String getResult();

    String getError();

    /**
     * Whether a failed call should be sent again.
     */
    boolean shouldRetry();

    /**
     * Clears the outcome before the call is sent again.
     */
    void reset();
}
