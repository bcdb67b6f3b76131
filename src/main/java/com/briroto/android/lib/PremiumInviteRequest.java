/*
 * Builds the body once in the constructor. url writes the path from the owner id, and post
 * serializes that same body each time it is called, so the request can be sent again unchanged.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Creates a premium invite from a store purchase: POST premium/invites/{owner}/create with
 * {"receipt","signature","application","store_id","product_id","code"} (empty values left out),
 * answering {"id","name","subscription":{"expiration_time","product_id"},..}.
 */
class PremiumInviteRequest extends Request
{
    public PremiumInviteRequest(ResponseListener callback, String receipt, String signature, String application, String storeId, String userId, String product, String code)
    {
        super(callback);
        // Used as given in the path, so the owner id must be set before the request is sent.
        m_userId = userId;
        m_body = new Primitive(2);
        // Each field goes through putValue, so a null or empty argument adds no key at all instead
        // of an empty string.
        putValue(Helpers.staticString("receipt"), receipt);
        putValue(Helpers.staticString("signature"), signature);
        putValue(Helpers.staticString("application"), application);
        putValue(Helpers.staticString("store_id"), storeId);
        putValue(Helpers.staticString("product_id"), product);
        putValue(Helpers.staticString("code"), code);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("premium/invites/");
        url.append(m_userId);
        url.append("/create");
        return false;
    }

    @Override
    public String post()
    {
        // Serialized fresh on each call, always from the body built once in the constructor.
        return JsonSerializer.toString(m_body);
    }

    private void putValue(String key, String value)
    {
        // Skips null and empty values; for example, with no code the body has no "code" key.
        if (!Helpers.isEmpty(value))
        {
            m_body.put(key, value);
        }
    }

    private String m_userId;
    private GPrimitive m_body;
}
