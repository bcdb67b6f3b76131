package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Saves the branding of a premium group: POST tags/{id}/branding with {"branding":{..}}. The
 * branding is read when sent, so the latest changes go out.
 */
class SaveBrandingRequest extends Request
{
    public SaveBrandingRequest(ResponseListener listener, GGroupPrivate group)
    {
        super(listener);
        m_group = group;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tags/");
        url.append(m_group.getId());
        url.append("/branding");
        return false;
    }

    @Override
    public String post()
    {
        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("branding"), ((GGroupBrandingPrivate)m_group.getBranding()).toPrimitive());
        return JsonSerializer.toString(body);
    }

    private GGroupPrivate m_group;
}
