package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Hears the outcome of a batch of API calls.
 */
public interface GBatchListener extends GCommon
{
    void batchCompleted(BatchQueue queue);

    void batchFailed(BatchQueue queue);

    /**
     * The session token was refused.
     */
    void sessionFailed(String reason);
}
