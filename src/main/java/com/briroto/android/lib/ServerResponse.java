package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Plain answer envelope for endpoints that need no special parsing. The result string and the
 * error code are also offered under the names the endpoints use (code, errorCode, errorType,
 * errorMessage); they are filled in when the envelope closes.
 */
class ServerResponse extends JsonResponseHandler
{
    public ServerResponse()
    {
    }

    /**
     * @param keepBody keep the "response" value for getBody()
     * @param keepMeta keep the "meta" value for getMeta()
     */
    public ServerResponse(boolean keepBody, boolean keepMeta)
    {
        super(keepBody, keepMeta);
    }

    public GPrimitive getBody()
    {
        return getResponse();
    }

    public GPrimitive getMeta()
    {
        return getExtra();
    }

    @Override
    public void syncResult()
    {
        super.syncResult();
        code = status;
        errorCode = errorType = error;
        errorMessage = errorDetail;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (1 == depth)
        {
            syncResult();
        }
        return super.endObject(depth);
    }

    public String code = "";
    public String errorCode = "";
    public String errorType = "";
    public String errorMessage = "";
}
