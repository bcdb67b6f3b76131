package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Base that manages all the pieces associated with a
 * request, including encoding, etc.
 */
abstract class Request extends BaseEndpoint
{
    /**
     * Request listener interface users to verify success or failure.
     */
    public interface ResponseListener extends GCommon
    {
        /**
         * Request returned successfully.
         *
         * @param request The request that was invoked.
         * @param json    Json containing a successful response to the request.
         */
        void onSuccess(Request request, GPrimitive json);

        /**
         * Request returned successfully.
         *
         * @param request The request that was invoked.
         * @param data    Json containing a successful response to the request.
         * @param extra   Optional secondary data.
         */
        void onSuccessWithExtra(Request request, GPrimitive data, GPrimitive extra);

        /**
         * Request returned with an error.
         *
         * @param request The request that was invoked.
         * @param type    Error type.
         */
        void onError(Request request, String type);
    }

    /**
     * Class that implements result/response handler just for
     * requests.
     */
    public ServerResponse result2;

    /**
     * Processes the response from the server, determines
     * if the request was a success or not, and forwards the
     * call onto any registered callbacks.
     *
     * @return True if process succeeded, error otherwise.
     */
    @Override
    public boolean process()
    {
        // Only the exact status "ok" counts as success. Any other status goes to onError.
        if (result2.status.equals("ok"))
        {
            if (null != listener)
            {
                GPrimitive successData = result2.getBody();
                GPrimitive successExtra = result2.getMeta();
                // Success is always reported through onSuccessWithExtra, with the meta as the
                // extra.
                listener.onSuccessWithExtra(Helpers.wrapThis(this), successData, successExtra);
            }
            // Returns true on "ok" even when no listener is set.
            return true;
        }

        if (null != listener)
        {
            result2.getMeta();
            listener.onError(Helpers.wrapThis(this), Helpers.safeStr(result2.errorType));
        }
        return false;
    }

    /**
     * Cancel this request.  This sets the result to fail.
     */
    @Override
    public void cancel()
    {
        // cancel and every constructor install a fresh response in both result and result2, so the
        // two fields always refer to the same object.
        result = result2 = new ServerResponse(true, true);
    }

    /**
     * Constructor, has no listener.  All results will be
     * ignored.
     */
    public Request()
    {
        result = result2 = new ServerResponse(true, true);
    }

    /**
     * Constructor.
     *
     * @param listener Listener for response from request.
     */
    public Request(ResponseListener listener)
    {
        result = result2 = new ServerResponse(true, true);
        this.listener = listener;
    }

    /**
     * Listener for response from request.
     */
    public ResponseListener listener;
}
