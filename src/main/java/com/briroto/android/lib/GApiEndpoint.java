package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;

/**
 * One server API call sent in a batch by the server post: its URL, method and body, the parse
 * of its response and what to do with it.
 */
public interface GApiEndpoint extends GCommon
{
    // Request

    boolean url(StringBuilder url);
    int methodType();
    String post();
    boolean userAgent();
    int shouldAdd(GApiEndpoint endpoint);

    // Response

    GJsonHandler getHandler(GJsonHandlerStack stack);
    String getResult();
    String getError();
    String getErrorDetail();
    long getTime();
    long getCode();
    void setCode(long code);
    boolean process();
    void cancel();

    // Retries

    int getInitialRetryInterval();
    boolean shouldRetry(boolean usedCache, int status);
}
