/*
 * Confirms a premium purchase for one invite: the invite id goes in the URL path and the purchase
 * details go in a JSON body. post builds that body, url names the endpoint, and process reads the
 * parsed result and tells the listener whether it succeeded or failed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PremiumPurchaseConfirmRequest extends Request
{
    public PremiumPurchaseConfirmRequest(ResponseListener listener,
                                         String name,
                                         String storeType,
                                         String subscriptionId,
                                         String productId,
                                         String inviteId,
                                         String usageCategory,
                                         String usageResponse)
    {
        //  Initialize.
        this.listener = listener;
        _name = name;
        _storeType = storeType;
        _subscriptionId = subscriptionId;
        _productId = productId;
        _inviteId = inviteId;
        _usageCategory = usageCategory;
        _usageCustomResponse = usageResponse;
    }

    @Override
    public String post()
    {
        //  Create post body.
        GPrimitive request = new Primitive(2);
        // These four keys are put unconditionally; the invite id is not in the body because it is
        // already in the path.
        request.put(Helpers.staticString("name"), _name);
        request.put(Helpers.staticString("store_type"), _storeType);
        request.put(Helpers.staticString("subscription_id"), _subscriptionId);
        request.put(Helpers.staticString("product_id"), _productId);

        // The two usage fields are optional and are left out entirely when null, so the body
        // carries only the usage keys that were supplied.
        if (_usageCategory != null)
        {
            request.put(Helpers.staticString("usage_category"), _usageCategory);
        }

        if (_usageCustomResponse != null)
        {
            request.put(Helpers.staticString("usage_custom_response"), _usageCustomResponse);
        }

        return JsonSerializer.toString(request);
    }

    @Override
    public boolean process()
    {
        //  Handle success or failure.
        if (result2.status.equals("ok"))
        {
            // On "ok" the response is passed as the first data argument and the meta block as the
            // second, and true is returned whether or not a listener is set.
            if (listener != null)
            {
                //  Pull out the response data.
                GPrimitive invite_data = result2.getResponse();
                GPrimitive user_data = result2.getMeta();

                //  Notify caller.
                listener.onSuccessWithExtra(Helpers.wrapThis(this), invite_data, user_data);
            }
            return true;
        }
        else
        {
            // Any status other than "ok" counts as failure: the error text, passed through
            // safeStr, goes to onError and false is returned.
            if (listener != null)
            {
                //  Notify caller.
                GPrimitive error_data = result2.getMeta();
                listener.onError(Helpers.wrapThis(this), Helpers.safeStr(result2.error));
            }
            return false;
        }
    }

    @Override
    public boolean url(StringBuilder request)
    {
        // Example: invite id "abc" gives the path "premium/invites/abc/purchase/confirm".
        request.append("premium/invites/");
        request.append(_inviteId);
        request.append("/purchase/confirm");
        return false;
    }

    //  Use a longer initial retry interval for this request.
    @Override
    public int getInitialRetryInterval()
    {
        return 8000;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private String _name;
    private String _storeType;
    private String _subscriptionId;
    private String _productId;
    private String _inviteId;
    private String _usageCategory;
    private String _usageCustomResponse;
}
