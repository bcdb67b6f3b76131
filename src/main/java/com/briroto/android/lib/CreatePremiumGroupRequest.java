/*
 * The JSON body is built once in the constructor from the non-empty arguments and serialized on
 * each post call, so every send carries the same body. The path is fixed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Creates a premium group after its purchase: POST tags/premium with {"email","phone","user_id",
 * "tag_id","tag_name","payment_type","subscription_group_id"} (empty values left out), answering
 * {"id","name","expiration"}.
 */
class CreatePremiumGroupRequest extends Request
{
    public CreatePremiumGroupRequest(ResponseListener responseListener, String email, String phone, String userId, String tagId, String tagName, String paymentType, String subscriptionGroupId)
    {
        super(responseListener);
        // The body must exist before the putValue calls, because putValue writes into it.
        m_body = new Primitive(2);
        putValue(Helpers.staticString("email"), email);
        putValue(Helpers.staticString("phone"), phone);
        putValue(Helpers.staticString("user_id"), userId);
        putValue(Helpers.staticString("tag_id"), tagId);
        putValue(Helpers.staticString("tag_name"), tagName);
        putValue(Helpers.staticString("payment_type"), paymentType);
        putValue(Helpers.staticString("subscription_group_id"), subscriptionGroupId);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tags/premium");
        return false;
    }

    @Override
    public String post()
    {
        // Serializing on each call rather than caching the string means a retry produces the same
        // text from the same body.
        return JsonSerializer.toString(m_body);
    }

    private void putValue(String key, String value)
    {
        // Values that Helpers.isEmpty rejects leave their key out entirely rather than being sent
        // empty.
        if (!Helpers.isEmpty(value))
        {
            m_body.put(key, value);
        }
    }

    private GPrimitive m_body;
}
