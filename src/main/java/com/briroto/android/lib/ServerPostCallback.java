package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Told by a BatchRequest how its batch went. A completed batch is finished (its leftovers are
 * merged back and posting goes on), a failed one only has its endpoints merged back for a later
 * post.
 */
public interface ServerPostCallback extends GCommon
{
    void onBatchFinished(BatchRequest request);
    void onBatchMerged(BatchRequest request);
    void onAccessTokenRejected(String token);

}
