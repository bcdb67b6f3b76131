/*
 * Builds a request that sends a premium invite's branding to the server. The url method appends a
 * path made from the given id and the invite's own id, and post serializes the branding as a JSON
 * object under a single "branding" key.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPremiumInvite;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PremiumBrandingRequest extends Request
{
    public PremiumBrandingRequest(ResponseListener listener,
                                  GPremiumInvite invite,
                                  String id)
    {
        this.listener = listener;
        _invite = invite;
        _inviteId = id;
    }

    @Override
    public String post()
    {
        GPrimitive primitive = new Primitive(2);
        // The invite's branding must be a GGroupBrandingPrivate, or the cast throws
        // ClassCastException.
        GGroupBrandingPrivate grb =
                (GGroupBrandingPrivate) _invite.getBranding();
        primitive.put(Helpers.staticString("branding"),
                grb.toPrimitive());
        return JsonSerializer.toString(primitive);
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("premium/invites/");
        // For id "a" and an invite whose getId returns "b", the appended path is
        // premium/invites/a/b/branding.
        url.append(_inviteId);
        url.append("/");
        url.append(_invite.getId());
        url.append("/branding");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GPremiumInvite _invite;
    private String _inviteId;
}
