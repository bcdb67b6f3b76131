// Stands in for the premium invites of the SDK API (https://{host}/v2/premium/invites/...): paid invites that an
// owner buys through an app store and that others join with the invite's code. The purchase receipt is checked with
// the app-store stand-in in State.storePurchases, which knows no paid purchase unless a test put it there.
// Invite: {"id","user_id","name","branding"?,"members":[{"user_id"}],"subscription":{"expiration_time","product_id"}};
// its code is kept server-side and handed out only by "generate".
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Base64;

import static stubs.CoreApi.fail;
import static stubs.CoreApi.ok;
import static stubs.State.arr;
import static stubs.State.now;
import static stubs.State.str;

class PremiumApi
{
    /** A purchase buys this long a subscription. */
    static final long SUBSCRIPTION_MS = 30L * 24 * 3600 * 1000;

    private final State _s;

    PremiumApi(State state)
    {
        _s = state;
    }

    /**
     * premium/invites/{user}: the invites the user owns or joined; {owner}/create buys one; {owner}/{id}: one invite;
     * {owner}/{id}/name|generate|branding|images; {owner}/{id}/members/{mid} (DELETE); {id}/confirm joins with the
     * code; viewer/{id}/branding: the branding, for anyone.
     */
    StubServer.Res handle(StubServer.Req r, JsonObject self)
    {
        String me = self.get("id").getAsString();
        if (r.parts.length < 3 || !"invites".equals(r.parts[1]))
        {
            return fail(404, "not_found", null);
        }
        if (r.is("premium", "invites", "viewer", "*", "branding"))
        {
            JsonObject invite = _s.premiumInvites.get(r.parts[3]);
            return (null == invite) ? fail(404, "not_found", null) : ok(invite.has("branding") ? invite.get("branding") : JsonNull.INSTANCE);
        }
        if (r.is("premium", "invites", "*"))
        {
            if (!me.equals(r.parts[2]))
            {
                return fail(403, "access_denied", null);
            }
            JsonArray list = new JsonArray();
            for (JsonObject invite : _s.premiumInvites.values())
            {
                if (me.equals(str(invite, "user_id")) || isMember(invite, me))
                {
                    list.add(invite);
                }
            }
            return ok(list);
        }
        if (r.is("premium", "invites", "*", "create"))
        {
            return me.equals(r.parts[2]) ? create(r.obj(), self) : fail(403, "access_denied", null);
        }
        if (r.is("premium", "invites", "*", "confirm"))
        {
            JsonObject invite = _s.premiumInvites.get(r.parts[2]);
            if (null == invite)
            {
                return fail(404, "not_found", null);
            }
            if (!invite.has("$code") || !invite.get("$code").getAsString().equals(str(r.obj(), "code")))
            {
                return fail(400, "invalid_code", null);
            }
            if (!isMember(invite, me) && !me.equals(str(invite, "user_id")))
            {
                JsonObject member = new JsonObject();
                member.addProperty("user_id", me);
                invite.getAsJsonArray("members").add(member);
            }
            return ok(invite);
        }

        // The rest address one invite as the caller: {user}/{id}[/...]; changes are for its owner only.
        JsonObject invite = (r.parts.length >= 4) ? _s.premiumInvites.get(r.parts[3]) : null;
        if (null == invite)
        {
            return fail(404, "not_found", null);
        }
        if (!me.equals(r.parts[2]))
        {
            return fail(403, "access_denied", null);
        }
        boolean owner = me.equals(str(invite, "user_id"));
        if (r.parts.length == 4)
        {
            return (owner || isMember(invite, me)) ? ok(invite) : fail(403, "access_denied", null);
        }
        if (!owner)
        {
            return fail(403, "access_denied", null);
        }
        JsonObject b = r.obj();
        if (r.is("premium", "invites", "*", "*", "members", "*"))
        {
            JsonArray members = invite.getAsJsonArray("members");
            for (JsonElement m : members)
            {
                if (r.parts[5].equals(str(m.getAsJsonObject(), "user_id")))
                {
                    members.remove(m);
                    return ok(new JsonObject());
                }
            }
            return fail(404, "not_found", null);
        }
        switch (r.parts.length == 5 ? r.parts[4] : "")
        {
            case "name":
                if (null == str(b, "name") || str(b, "name").isEmpty())
                {
                    return fail(400, "invalid_argument", "no name");
                }
                invite.addProperty("name", str(b, "name"));
                return ok(invite);
            case "generate":
                invite.addProperty("$code", State.randomString(8).toUpperCase());
                return ok(new JsonPrimitive(invite.get("$code").getAsString()));
            case "branding":
                if (!b.has("branding") || !b.get("branding").isJsonObject())
                {
                    return fail(400, "invalid_argument", "no branding");
                }
                invite.add("branding", b.get("branding"));
                return ok(new JsonObject());
            case "images":
            {
                byte[] data;
                try
                {
                    data = Base64.getDecoder().decode(null != str(b, "data") ? str(b, "data") : "");
                }
                catch (IllegalArgumentException e)
                {
                    return fail(400, "invalid_argument", "data is not base64");
                }
                if (0 == data.length || null == str(b, "type"))
                {
                    return fail(400, "invalid_argument", "no image");
                }
                String name = "p" + invite.get("id").getAsString() + "-" + str(b, "type") + "-" + _s.nextId() + ".jpg";
                _s.images.put(name, data);
                JsonObject res = new JsonObject();
                res.addProperty("location", "https://" + _s.host + "/images/" + name);
                return ok(res);
            }
            default:
                return fail(404, "not_found", null);
        }
    }

    /** A new invite for a purchase the app store knows as paid for the product asked. */
    private StubServer.Res create(JsonObject b, JsonObject self)
    {
        String receipt = str(b, "receipt");
        String product = str(b, "product_id");
        if (null == receipt || null == product || !product.equals(_s.storePurchases.get(receipt)))
        {
            return fail(402, "invalid_receipt", "the store reports no paid purchase for this receipt");
        }
        // One receipt buys one invite.
        _s.storePurchases.remove(receipt);
        JsonObject invite = new JsonObject();
        long id = _s.nextId();
        invite.addProperty("id", id);
        invite.addProperty("user_id", self.get("id").getAsString());
        invite.add("name", self.get("name"));
        invite.addProperty("$code", null != str(b, "code") ? str(b, "code") : State.randomString(8).toUpperCase());
        invite.add("members", new JsonArray());
        JsonObject subscription = new JsonObject();
        subscription.addProperty("expiration_time", now() + SUBSCRIPTION_MS);
        subscription.addProperty("product_id", product);
        invite.add("subscription", subscription);
        _s.premiumInvites.put(Long.toString(id), invite);
        return ok(invite);
    }

    private static boolean isMember(JsonObject invite, String userId)
    {
        for (JsonElement m : arr(invite, "members"))
        {
            if (userId.equals(str(m.getAsJsonObject(), "user_id")))
            {
                return true;
            }
        }
        return false;
    }
}
