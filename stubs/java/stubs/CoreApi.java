// Stands in for the SDK's own API (https://{org.briroto_api_server}/v2/...): account login and
// config, the batch, tickets (history, locations, properties, ownership, visibility, invites,
// expire, delete, refresh), invites, chat, groups, cards, POIs and triggers, favorites, pickups
// seen by the customer, directions, place search, avatar upload, device tokens, status.
// Envelope {"result":"ok"|"failure","response":...,"meta":{"time":ms[,"error":..]}}; batches are
// answered entry by entry in order. Formats follow stubs/PROTOCOL.md.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static stubs.State.arr;
import static stubs.State.bool;
import static stubs.State.now;
import static stubs.State.num;
import static stubs.State.obj;
import static stubs.State.out;
import static stubs.State.str;

class CoreApi
{
    static final long TOKEN_SECONDS = 30L * 24 * 3600;

    private final State _s;

    CoreApi(State state)
    {
        _s = state;
    }

    StubServer.Res handle(StubServer.Req req)
    {
        synchronized (_s)
        {
            StubServer.Res res = req.is("batch") ? batch(req) : one(req);
            res.code = 200;
            return res;
        }
    }

    private StubServer.Res batch(StubServer.Req req)
    {
        if (null == _s.userForToken(req.token))
        {
            return fail(401, "oauth_token", "access token not valid");
        }
        JsonArray answers = new JsonArray();
        JsonArray entries = (null != req.body && req.body.isJsonArray()) ? req.body.getAsJsonArray() : new JsonArray();
        for (JsonElement e : entries)
        {
            JsonObject entry = e.getAsJsonObject();
            String url = str(entry, "url");
            url = url.startsWith("/") ? url.substring(1) : url;
            url = url.startsWith("v2/") ? url.substring(3) : url;
            StubServer.Req sub = new StubServer.Req(str(entry, "method"), url, entry.get("body"), req.token);
            StubServer.Res r = one(sub);
            JsonObject answer = new JsonObject();
            answer.addProperty("code", r.code);
            answer.add("body", r.json);
            answers.add(answer);
        }
        return ok(answers);
    }

    //---------------------------------------------------------------------------------------------
    // Routing
    //---------------------------------------------------------------------------------------------

    private StubServer.Res one(StubServer.Req r)
    {
        if (r.is("status"))
        {
            JsonObject status = new JsonObject();
            status.addProperty("status", "ok");
            return ok(status);
        }
        if (r.is("account", "login"))
        {
            return login(r);
        }
        if (r.is("account", "create"))
        {
            return create(r);
        }
        JsonObject self = _s.userForToken(r.token);
        if (null == self)
        {
            return fail(401, "oauth_token", "access token not valid");
        }
        switch (r.parts[0])
        {
            case "config":
                return ok(_s.sdkConfig);
            case "users":
                return users(r, self);
            case "tickets":
                return tickets(r, self);
            case "invites":
                return invites(r, self);
            case "chat":
                return chat(r, self);
            case "groups":
            case "tags":
                return groups(r, self);
            case "cards":
                return cards(r, self);
            case "triggers":
                if (r.is("triggers", "*"))
                {
                    return null != self.getAsJsonObject("$triggers").remove(r.parts[1]) ? ok(new JsonObject()) : notFound();
                }
                break;
            case "pickup":
                return pickup(r);
            case "premium":
                return new PremiumApi(_s).handle(r, self);
            case "account":
                if (r.is("account", "pairing", "*", "confirm") && "POST".equals(r.method))
                {
                    return pairingConfirm(java.net.URLDecoder.decode(r.parts[2], java.nio.charset.StandardCharsets.UTF_8), self);
                }
                break;
            case "maps":
                if (r.is("maps", "route"))
                {
                    return route(r);
                }
                break;
            case "places":
                if (r.is("places", "autocomplete"))
                {
                    return places(r);
                }
                break;
            default:
                break;
        }
        return notFound();
    }

    //---------------------------------------------------------------------------------------------
    // Account
    //---------------------------------------------------------------------------------------------

    private StubServer.Res login(StubServer.Req r)
    {
        JsonObject b = r.obj();
        if (!_s.org.get("briroto_api_key").getAsString().equals(str(b, "api_key")))
        {
            return fail(400, "invalid_api_key", null);
        }
        JsonObject user = _s.users.get(str(b, "username"));
        if (null == user || !user.get("$password").getAsString().equals(str(b, "password")))
        {
            return fail(400, "invalid_credentials", null);
        }
        if (null != str(b, "device_id"))
        {
            user.addProperty("$device_id", str(b, "device_id"));
        }
        String token = State.randomString(32);
        _s.coreTokens.put(token, new String[] {user.get("id").getAsString(), Long.toString(now() + TOKEN_SECONDS * 1000L)});
        JsonObject body = new JsonObject();
        body.addProperty("access_token", token);
        body.addProperty("expires_in", TOKEN_SECONDS);
        return ok(body);
    }

    private StubServer.Res create(StubServer.Req r)
    {
        if (!_s.org.get("briroto_api_key").getAsString().equals(str(r.obj(), "api_key")))
        {
            return fail(400, "invalid_api_key", null);
        }
        JsonObject user = _s.newUser("");
        JsonObject body = new JsonObject();
        body.addProperty("username", user.get("id").getAsString());
        body.addProperty("password", user.get("$password").getAsString());
        return ok(body);
    }

    /** A device's pairing code claimed by the caller: unknown codes and codes another user claimed are refused. */
    private StubServer.Res pairingConfirm(String code, JsonObject self)
    {
        JsonObject pairing = _s.pairings.get(code);
        if (null == pairing)
        {
            return fail(404, "invalid_code", "no device waits with this code");
        }
        String me = self.get("id").getAsString();
        if (null != str(pairing, "user_id") && !me.equals(str(pairing, "user_id")))
        {
            return fail(409, "already_claimed", null);
        }
        pairing.addProperty("user_id", me);
        return ok(pairing);
    }

    //---------------------------------------------------------------------------------------------
    // Users
    //---------------------------------------------------------------------------------------------

    private StubServer.Res users(StubServer.Req r, JsonObject self)
    {
        String me = self.get("id").getAsString();
        JsonObject user = r.parts.length < 2 ? null : r.parts[1].equals("self") ? self : _s.users.get(r.parts[1]);
        if (null == user)
        {
            return notFound();
        }
        if (r.parts.length == 2)
        {
            return ok(userJson(user));
        }
        if (r.is("users", "*", "notify_task"))
        {
            // No push channel here: the notice is kept on the agent's SDK user.
            if (!user.has("$notices"))
            {
                user.add("$notices", new JsonArray());
            }
            user.getAsJsonArray("$notices").add(r.obj());
            return ok(new JsonObject());
        }
        if (user != self)
        {
            return fail(403, "access_denied", null);
        }
        JsonObject b = r.obj();
        switch (r.parts[2])
        {
            case "tickets":
                return ok(ticketList(self, r));
            case "create_ticket":
            {
                JsonObject t = _s.createTicket(self, num(b, "duration", 3600000L),
                                               null != str(b, "name") ? str(b, "name") : str(self, "name"),
                                               b.has("destination") ? b.getAsJsonObject("destination") : null, arr(b, "invites"));
                if (null != str(b, "reference"))
                {
                    t.addProperty("reference", str(b, "reference"));
                }
                if (null != str(b, "message"))
                {
                    _s.setProperty(t, 0, "message", b.get("message"));
                }
                if (b.has("travel_mode"))
                {
                    _s.setProperty(t, 0, "travel_mode", b.get("travel_mode"));
                }
                shareIntoGroups(self, t);
                return ok(ticketJson(t, self));
            }
            case "create_request":
            {
                // A request: a ticket of ours whose invite asks the recipient to share back.
                JsonObject t = _s.createTicket(self, 3600000L, str(self, "name"), null, null);
                t.addProperty("$request", true);
                JsonObject res = new JsonObject();
                res.add("invite", _s.addInvite(t, b));
                res.add("ticket", ticketJson(t, self));
                return ok(res);
            }
            case "update":
                if (null != r.q("name"))
                {
                    self.addProperty("name", r.q("name"));
                }
                return ok(userJson(self));
            case "upload_avatar":
            {
                String name = "u" + _s.nextId() + ".jpg";
                _s.images.put(name, r.raw);
                self.addProperty("avatar", "https://" + _s.host + "/images/" + name);
                JsonObject res = new JsonObject();
                res.addProperty("type", "user");
                res.add("avatar", self.get("avatar"));
                return ok(res);
            }
            case "consent":
                if ("POST".equals(r.method))
                {
                    // A stored consent record has an id; the client takes the server's copy only then.
                    b.addProperty("id", self.has("$consent") ? str(self.getAsJsonObject("$consent"), "id") : "c" + _s.nextId());
                    self.add("$consent", b);
                }
                return ok(self.has("$consent") ? self.get("$consent") : new JsonObject());
            case "push_echo":
                // No push channel here: the echo is accepted and dropped.
                return ok(new JsonObject());
            case "favorites":
            {
                JsonObject fav = self.getAsJsonObject("$favorites");
                String version = null != str(fav, "version") ? str(fav, "version") : "0";
                if (r.is("users", "*", "favorites", "update"))
                {
                    if (null != r.q("version") && !r.q("version").equals(version))
                    {
                        return fail(409, "version_mismatch", null);
                    }
                    version = Long.toString(Long.parseLong(version) + 1);
                    fav.add("blob", null != r.body ? r.body : new JsonObject());
                }
                fav.addProperty("version", version);
                if (!fav.has("blob"))
                {
                    fav.add("blob", new JsonObject());
                }
                return ok(fav);
            }
            case "tags":
                return ok(userTags(self));
            case "create_group":
                return ok(out(createGroup(self, b)));
            case "pois":
            {
                JsonObject pois = self.getAsJsonObject("$pois");
                if (r.parts.length == 3)
                {
                    JsonArray list = new JsonArray();
                    pois.entrySet().forEach(e -> list.add(e.getValue()));
                    return ok(list);
                }
                String id = r.parts[3];
                if ("DELETE".equals(r.method))
                {
                    return null != pois.remove(id) ? ok(new JsonObject()) : notFound();
                }
                if ("PUT".equals(r.method))
                {
                    b.addProperty("id", id);
                    pois.add(id, b);
                    return ok(b);
                }
                return pois.has(id) ? ok(pois.get(id)) : notFound();
            }
            case "triggers":
            {
                JsonObject triggers = self.getAsJsonObject("$triggers");
                if ("POST".equals(r.method))
                {
                    if (null == str(b, "id"))
                    {
                        b.addProperty("id", "tr" + _s.nextId());
                    }
                    triggers.add(str(b, "id"), b);
                    return ok(b);
                }
                JsonArray list = new JsonArray();
                triggers.entrySet().forEach(e -> list.add(e.getValue()));
                return ok(list);
            }
            case "linked_accounts":
                return linkedAccounts(r, self);
            case "devices":
            {
                // users/self/devices/{push_type}: POST {"token"} registers, DELETE unregisters.
                JsonObject devices = self.getAsJsonObject("$devices");
                if (r.parts.length < 4)
                {
                    return notFound();
                }
                if ("DELETE".equals(r.method))
                {
                    devices.remove(r.parts[3]);
                }
                else
                {
                    devices.add(r.parts[3], b.get("token"));
                }
                return ok(new JsonObject());
            }
            default:
                return notFound();
        }
    }

    /**
     * users/self/linked_accounts: the list; {type}/confirm links the account the body describes (its type must be
     * the one in the path), {type}/refresh_address sets a linked account's address, {type}/unlink drops it.
     */
    private StubServer.Res linkedAccounts(StubServer.Req r, JsonObject self)
    {
        if (!self.has("$linked_accounts"))
        {
            self.add("$linked_accounts", new JsonArray());
        }
        JsonArray accounts = self.getAsJsonArray("$linked_accounts");
        if (r.parts.length == 3)
        {
            return ok(accounts);
        }
        if (r.parts.length != 5 || !"POST".equals(r.method))
        {
            return notFound();
        }
        String type = java.net.URLDecoder.decode(r.parts[3], java.nio.charset.StandardCharsets.UTF_8);
        JsonObject account = null;
        for (JsonElement e : accounts)
        {
            if (type.equals(str(e.getAsJsonObject(), "type")))
            {
                account = e.getAsJsonObject();
            }
        }
        JsonObject b = r.obj();
        switch (r.parts[4])
        {
            case "confirm":
                if (!type.equals(str(b, "type")))
                {
                    return fail(400, "invalid_argument", "the account is not of type " + type);
                }
                if (null != account)
                {
                    accounts.remove(account);
                }
                accounts.add(b);
                return ok(b);
            case "refresh_address":
                if (null == account)
                {
                    return notFound();
                }
                if (null == str(b, "address"))
                {
                    return fail(400, "invalid_argument", "no address");
                }
                account.add("address", b.get("address"));
                return ok(account);
            case "unlink":
                if (null == account)
                {
                    return notFound();
                }
                accounts.remove(account);
                return ok(new JsonObject());
            default:
                return notFound();
        }
    }

    private JsonObject userJson(JsonObject user)
    {
        JsonObject u = new JsonObject();
        u.addProperty("id", user.get("id").getAsString());
        u.add("name", user.get("name"));
        if (user.has("avatar"))
        {
            u.add("avatar", user.get("avatar"));
        }
        return u;
    }

    //---------------------------------------------------------------------------------------------
    // Tickets
    //---------------------------------------------------------------------------------------------

    /** The tickets a user sees: its own and those it follows through a decoded invite code. */
    private List<JsonObject> visible(JsonObject self)
    {
        String me = self.get("id").getAsString();
        JsonArray following = arr(self, "$following");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : _s.tickets.values())
        {
            _s.refreshState(t);
            if ((me.equals(str(t, "$owner")) || following.contains(t.get("id"))) && !"deleted".equals(str(t, "state")))
            {
                list.add(t);
            }
        }
        return list;
    }

    private JsonObject ticketList(JsonObject self, StubServer.Req r)
    {
        long minEnd = null != r.q("min_end_time") ? Long.parseLong(r.q("min_end_time")) : Long.MIN_VALUE;
        JsonArray list = new JsonArray();
        for (JsonObject t : visible(self))
        {
            if ("active".equals(r.q("state")) && !"active".equals(str(t, "state")))
            {
                continue;
            }
            if (t.get("end_time").getAsLong() >= minEnd)
            {
                list.add(ticketJson(t, self));
            }
        }
        JsonObject res = new JsonObject();
        res.add("tickets", list);
        return res;
    }

    /**
     * The wire form of a ticket (read by TicketDecoder): id, code, reference, name, mine,
     * standalone, state, start_time, end_time, duration, app (the owner: id, name, icon),
     * properties [{t,pid,n,v}] and invites.
     */
    private JsonObject ticketJson(JsonObject t, JsonObject self)
    {
        JsonObject json = out(t).getAsJsonObject();
        String owner = str(t, "$owner");
        json.addProperty("mine", self.get("id").getAsString().equals(owner));
        json.add("app", owner(owner, "icon"));
        return json;
    }

    /** Who owns a ticket: id, name and the avatar under the given key. */
    private JsonObject owner(String id, String avatarKey)
    {
        JsonObject user = _s.users.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        if (null != user)
        {
            o.add("name", user.get("name"));
            if (user.has("avatar"))
            {
                o.add(avatarKey, user.get("avatar"));
            }
        }
        return o;
    }

    /** Tickets the user sees that changed after "since" (the answer to appends and polls). */
    private JsonObject ticketResponse(JsonObject self, long since)
    {
        JsonArray list = new JsonArray();
        for (JsonObject t : visible(self))
        {
            if (t.get("$modified").getAsLong() > since)
            {
                list.add(ticketJson(t, self));
            }
        }
        JsonObject res = new JsonObject();
        res.add("tickets", list);
        return res;
    }

    /** One ticket with the time the user last looked at it. */
    private JsonObject ticketState(JsonObject t, JsonObject self)
    {
        JsonObject res = new JsonObject();
        res.add("ticket", ticketJson(t, self));
        res.addProperty("last_view_time", now());
        return res;
    }

    /** Active tickets of the user, limited to "ids" when given. */
    private List<JsonObject> targets(JsonObject self, StubServer.Req r)
    {
        List<String> ids = null != r.q("ids") ? Arrays.asList(r.q("ids").split(",")) : null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : visible(self))
        {
            boolean mine = self.get("id").getAsString().equals(str(t, "$owner"));
            if (mine && "active".equals(str(t, "state")) && (null == ids || ids.contains(str(t, "id"))))
            {
                list.add(t);
            }
        }
        return list;
    }

    private StubServer.Res tickets(StubServer.Req r, JsonObject self)
    {
        long since = null != r.q("since") ? Long.parseLong(r.q("since")) : now();
        if (r.is("tickets", "refresh"))
        {
            return ok(ticketResponse(self, since));
        }
        if (r.is("tickets", "append_location"))
        {
            JsonArray points = decodeLocations(r.body);
            for (JsonObject t : targets(self, r))
            {
                t.getAsJsonArray("$locations").addAll(points);
                _s.touch(t);
            }
            return ok(ticketResponse(self, since));
        }
        if (r.is("tickets", "append_data"))
        {
            JsonArray rows = (null != r.body && r.body.isJsonArray()) ? r.body.getAsJsonArray() : new JsonArray();
            for (JsonObject t : targets(self, r))
            {
                for (JsonElement e : rows)
                {
                    JsonObject row = e.getAsJsonObject();
                    _s.setProperty(t, num(row, "t", now()), num(row, "pid", 0), str(row, "n"), row.get("v"));
                    if (0 == num(row, "pid", 0) && "completed".equals(str(row, "n")) && bool(row, "v"))
                    {
                        _s.endTicket(t, true);
                    }
                }
            }
            return ok(ticketResponse(self, since));
        }
        if (r.is("tickets", "append_diagnostics"))
        {
            for (JsonObject t : targets(self, r))
            {
                if (!t.has("$diagnostics"))
                {
                    t.add("$diagnostics", new JsonArray());
                }
                t.getAsJsonArray("$diagnostics").add(null != r.body ? r.body : JsonNull.INSTANCE);
            }
            return ok(ticketResponse(self, since));
        }
        JsonObject t = r.parts.length > 1 ? _s.tickets.get(r.parts[1]) : null;
        String me = self.get("id").getAsString();
        boolean mine = null != t && me.equals(str(t, "$owner"));
        if (null == t || "deleted".equals(str(t, "state")) || !(mine || arr(self, "$following").contains(t.get("id"))))
        {
            return notFound();
        }
        String action = r.parts.length > 2 ? r.parts[2] : "";
        switch (action)
        {
            case "":
                return ok(ticketState(t, self));
            case "updates":
            {
                // A followed ticket and, when asked, its positions after "since".
                JsonObject res = new JsonObject();
                res.add("ticket", ticketJson(t, self));
                if ("true".equals(r.q("locations")))
                {
                    JsonArray after = new JsonArray();
                    for (JsonElement p : t.getAsJsonArray("$locations"))
                    {
                        if (num(p.getAsJsonObject(), "t", 0) > since)
                        {
                            after.add(p);
                        }
                    }
                    res.add("locations", after);
                }
                return ok(res);
            }
            case "set_ownership":
            case "take_ownership":
                t.addProperty("$owner", me);
                if ("set_ownership".equals(action))
                {
                    t.add("$provider", r.body);
                }
                _s.touch(t);
                return ok(ticketState(t, self));
            default:
                break;
        }
        if (!mine)
        {
            return fail(403, "access_denied", null);
        }
        switch (action)
        {
            case "set_visibility":
            {
                JsonObject v = new JsonObject();
                v.addProperty("location", r.q("location"));
                if (null != r.q("context"))
                {
                    v.addProperty("context", r.q("context"));
                }
                _s.setProperty(t, 0, "visibility", v);
                return ok(ticketState(t, self));
            }
            case "invite":
            {
                JsonObject res = new JsonObject();
                res.add("invite", _s.addInvite(t, r.obj()));
                return ok(res);
            }
            case "update":
            {
                // The new end is now + duration.
                long duration = num(r.obj(), "duration", 3600000L);
                t.addProperty("end_time", now() + duration);
                t.addProperty("duration", now() + duration - t.get("start_time").getAsLong());
                t.addProperty("state", "active");
                _s.touch(t);
                return ok(ticketState(t, self));
            }
            case "expire":
                _s.endTicket(t, false);
                return ok(ticketState(t, self));
            case "delete":
                t.addProperty("state", "deleted");
                _s.touch(t);
                return ok(new JsonObject());
            default:
                return notFound();
        }
    }

    /**
     * [[t,lat,lng,speed,bearing,alt,hacc,vacc],...], each value a difference from the previous
     * entry unless that one had no value; lat/lng in degrees x 1e6, speed in m/s x 100. Stored as
     * {"t","lat","lng","spd","brg","alt","hacc","vacc"}.
     */
    static JsonArray decodeLocations(JsonElement body)
    {
        String[] names = {"t", "lat", "lng", "spd", "brg", "alt", "hacc", "vacc"};
        JsonArray out = new JsonArray();
        if (null == body || !body.isJsonArray())
        {
            return out;
        }
        Long[] prev = new Long[8];
        for (JsonElement e : body.getAsJsonArray())
        {
            JsonArray entry = e.getAsJsonArray();
            Long[] cur = new Long[8];
            JsonObject p = new JsonObject();
            for (int i = 0; i < 8; i++)
            {
                JsonElement v = i < entry.size() ? entry.get(i) : JsonNull.INSTANCE;
                if (v.isJsonNull())
                {
                    continue;
                }
                cur[i] = (null != prev[i]) ? prev[i] + v.getAsLong() : v.getAsLong();
                if (i == 1 || i == 2)
                {
                    p.addProperty(names[i], cur[i] / 1e6);
                }
                else if (i == 3)
                {
                    p.addProperty(names[i], cur[i] / 100.0);
                }
                else
                {
                    p.addProperty(names[i], cur[i]);
                }
            }
            prev = cur;
            out.add(p);
        }
        return out;
    }

    //---------------------------------------------------------------------------------------------
    // Invites
    //---------------------------------------------------------------------------------------------

    private StubServer.Res invites(StubServer.Req r, JsonObject self)
    {
        if (r.parts.length < 2)
        {
            return notFound();
        }
        String code = r.parts[1];
        JsonObject t = _s.ticketByCode(code);
        if (null == t || "deleted".equals(str(t, "state")))
        {
            return fail(404, "invalid_code", null);
        }
        JsonObject invite = null;
        for (JsonElement i : arr(t, "invites"))
        {
            if (code.equals(str(i.getAsJsonObject(), "code")))
            {
                invite = i.getAsJsonObject();
            }
        }
        String action = r.parts.length > 2 ? r.parts[2] : "";
        switch (action)
        {
            case "":
            {
                // Decoding a code: the caller follows the ticket from now on.
                if (!self.has("$following"))
                {
                    self.add("$following", new JsonArray());
                }
                if (!self.getAsJsonArray("$following").contains(t.get("id")))
                {
                    self.getAsJsonArray("$following").add(t.get("id"));
                }
                if (null != invite)
                {
                    invite.addProperty("last_view_time", now());
                    invite.addProperty("viewers", num(invite, "viewers", 0) + 1);
                    _s.touch(t);
                }
                JsonObject res = new JsonObject();
                res.addProperty("type", bool(t, "$request") ? "request" : "ticket");
                res.add("owner", owner(str(t, "$owner"), "avatar"));
                JsonObject ticket = ticketJson(t, self);
                ticket.addProperty("code", code);
                res.add("ticket", ticket);
                return ok(res);
            }
            case "delete":
                if (null != invite)
                {
                    arr(t, "invites").remove(invite);
                    _s.touch(t);
                }
                return ok(new JsonObject());
            case "update":
                if (null != invite)
                {
                    invite.addProperty("state", "failed".equals(r.q("status")) ? 7 : 4);
                    _s.touch(t);
                }
                return ok(new JsonObject());
            default:
                return notFound();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Chat
    //---------------------------------------------------------------------------------------------

    private StubServer.Res chat(StubServer.Req r, JsonObject self)
    {
        if (r.is("chat", "predefined_messages"))
        {
            return ok(_s.predefinedMessages);
        }
        if (r.is("chat", "*", "messages"))
        {
            JsonObject b = r.obj();
            String author = null != str(b, "author") ? str(b, "author") : str(self, "name");
            return ok(_s.postMessage(r.parts[1], author, str(b, "contents"), bool(b, "is_agent"), str(b, "origin")));
        }
        if (r.is("chat", "*"))
        {
            JsonObject room = _s.room(r.parts[1]);
            long since = null != r.q("since_sequence_id") ? Long.parseLong(r.q("since_sequence_id")) : 0;
            JsonObject res = new JsonObject();
            res.add("id", room.get("id"));
            res.add("sequence_number", room.get("sequence_number"));
            JsonArray messages = new JsonArray();
            for (JsonElement m : room.getAsJsonArray("messages"))
            {
                if (m.getAsJsonObject().get("sequence_id").getAsLong() > since)
                {
                    messages.add(m);
                }
            }
            res.add("messages", messages);
            return ok(res);
        }
        return notFound();
    }

    //---------------------------------------------------------------------------------------------
    // Groups (tags)
    //---------------------------------------------------------------------------------------------

    private JsonObject createGroup(JsonObject self, JsonObject b)
    {
        JsonObject g = new JsonObject();
        String id = "g" + _s.nextId();
        g.addProperty("user_tag_id", id);
        g.addProperty("name", str(b, "name"));
        g.addProperty("has_password", false);
        g.addProperty("subscription_expiration_time", 0);
        g.add("config", new JsonObject());
        g.addProperty("$owner", self.get("id").getAsString());
        g.add("$members", new JsonArray());
        g.add("$events", new JsonArray());
        g.add("$invites", new JsonArray());
        g.add("$routes", new JsonArray());
        _s.groups.put(id, g);
        join(g, self.get("id").getAsString(), null);
        return g;
    }

    /**
     * A public invite named after a group shares the ticket into that group (toolbox GroupCreator):
     * the group is made when missing, and the member is seen through the invite's code.
     */
    private void shareIntoGroups(JsonObject self, JsonObject t)
    {
        String me = self.get("id").getAsString();
        for (JsonElement i : arr(t, "invites"))
        {
            JsonObject invite = i.getAsJsonObject();
            String name = str(invite, "name");
            if (!"public".equals(str(invite, "type")) || null == name)
            {
                continue;
            }
            JsonObject g = group(name);
            if (null == g)
            {
                JsonObject b = new JsonObject();
                b.addProperty("name", name);
                g = createGroup(self, b);
            }
            JsonObject m = member(g, me);
            if (null == m)
            {
                join(g, me, str(invite, "code"));
            }
            else
            {
                m.addProperty("invite", str(invite, "code"));
                groupEvent(g, "swap", me, str(invite, "code"));
            }
        }
    }

    private void join(JsonObject g, String member, String invite)
    {
        JsonObject m = new JsonObject();
        m.addProperty("id", member);
        if (null != invite)
        {
            m.addProperty("invite", invite);
        }
        g.getAsJsonArray("$members").add(m);
        groupEvent(g, "join", member, invite);
    }

    private void groupEvent(JsonObject g, String type, String member, String invite)
    {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        if (null != member) e.addProperty("member", member);
        if (null != invite) e.addProperty("invite", invite);
        g.getAsJsonArray("$events").add(e);
    }

    private static JsonObject member(JsonObject g, String id)
    {
        for (JsonElement m : g.getAsJsonArray("$members"))
        {
            if (id.equals(str(m.getAsJsonObject(), "id")))
            {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    /** A group by id or by name. */
    private JsonObject group(String key)
    {
        for (JsonObject g : _s.groups.values())
        {
            if (key.equals(str(g, "user_tag_id")) || key.equals(str(g, "name")))
            {
                return g;
            }
        }
        return null;
    }

    private JsonObject userTags(JsonObject self)
    {
        JsonArray tags = new JsonArray();
        JsonArray routes = new JsonArray();
        for (JsonObject g : _s.groups.values())
        {
            if (null != member(g, self.get("id").getAsString()))
            {
                tags.add(out(g));
                for (JsonElement name : g.getAsJsonArray("$routes"))
                {
                    routes.add(routeUrl(g, name.getAsString()));
                }
            }
        }
        JsonObject config = new JsonObject();
        config.add("images", new JsonArray());
        config.add("routes", routes);
        JsonObject res = new JsonObject();
        res.add("userTags", tags);
        res.add("config", config);
        return res;
    }

    /** Where a group's defined route is read: its last segment is the URL-encoded name. */
    private String routeUrl(JsonObject g, String name)
    {
        return "https://" + _s.host + "/routes/" + str(g, "user_tag_id") + "/"
               + java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8);
    }

    private StubServer.Res groups(StubServer.Req r, JsonObject self)
    {
        JsonObject g = r.parts.length > 1 ? group(r.parts[1]) : null;
        if (null == g)
        {
            return notFound();
        }
        String me = self.get("id").getAsString();
        JsonArray members = g.getAsJsonArray("$members");
        if (r.parts.length == 2)
        {
            JsonObject res = new JsonObject();
            res.add("name", g.get("name"));
            res.addProperty("events", g.getAsJsonArray("$events").size());
            res.add("user_id", g.get("$owner"));
            if (g.getAsJsonObject("config").has("branding"))
            {
                res.add("branding", g.getAsJsonObject("config"));
            }
            res.add("members", members);
            return ok(res);
        }
        switch (r.parts[2])
        {
            case "events":
            {
                // "type" comes first: the client picks its parser when it reads it. Events are
                // numbered from 1: "next" asks from that number on, and the answer's "next" is the
                // number after the last one (the group's "events" is the last number).
                JsonArray all = g.getAsJsonArray("$events");
                int next = null != r.q("next") ? (int) Math.max(1, Long.parseLong(r.q("next"))) : 1;
                JsonObject res = new JsonObject();
                res.addProperty("type", "events");
                res.addProperty("next", all.size() + 1);
                JsonArray events = new JsonArray();
                for (int i = Math.min(next - 1, all.size()); i < all.size(); i++)
                {
                    events.add(all.get(i));
                }
                res.add("events", events);
                return ok(res);
            }
            case "leave":
                members.remove(member(g, me));
                groupEvent(g, "leave", me, null);
                return ok(new JsonObject());
            case "create_invite":
            {
                JsonObject invite = _s.newInvite(r.obj());
                g.getAsJsonArray("$invites").add(invite);
                groupEvent(g, "invite", null, str(invite, "code"));
                JsonObject res = new JsonObject();
                res.add("invite", invite);
                return ok(res);
            }
            case "members":
            {
                if (r.parts.length == 3)
                {
                    JsonArray list = new JsonArray();
                    for (JsonElement m : members)
                    {
                        String id = str(m.getAsJsonObject(), "id");
                        list.add(null != _s.users.get(id) ? userJson(_s.users.get(id)) : m);
                    }
                    return ok(list);
                }
                JsonObject m = member(g, r.parts[3]);
                if (null == m)
                {
                    return notFound();
                }
                if (r.parts.length == 5)
                {
                    // tags/{id}/members/{mid}/invite: withdraw the invite the member joined with
                    m.remove("invite");
                    return ok(new JsonObject());
                }
                members.remove(m);
                groupEvent(g, "leave", r.parts[3], null);
                return ok(new JsonObject());
            }
            case "branding":
                g.getAsJsonObject("config").add("branding", r.obj().get("branding"));
                return ok(new JsonObject());
            case "password":
            {
                JsonObject b = r.obj();
                String password = str(b, "password");
                if (null == password || !password.equals(str(b, "confirm_password")))
                {
                    return fail(400, "invalid_argument", "passwords differ");
                }
                g.addProperty("$password", password);
                g.addProperty("has_password", !password.isEmpty());
                return ok(new JsonObject());
            }
            case "route":
            {
                // POST tags/{id}/route {"name","route":"<GeoJSON text>"} -> {"location"}; DELETE tags/{id}/route/{name}
                String key = str(g, "user_tag_id") + "/";
                if ("DELETE".equals(r.method))
                {
                    // an empty name leaves no fourth part
                    String name = (r.parts.length == 4) ? StubServer.decode(r.parts[3]) : "";
                    if (null == _s.routes.remove(key + name))
                    {
                        return notFound();
                    }
                    g.getAsJsonArray("$routes").remove(new JsonPrimitive(name));
                    return ok(new JsonObject());
                }
                JsonObject b = r.obj();
                _s.routes.put(key + str(b, "name"), str(b, "route"));
                if (!g.getAsJsonArray("$routes").contains(b.get("name")))
                {
                    g.getAsJsonArray("$routes").add(b.get("name"));
                }
                JsonObject res = new JsonObject();
                res.addProperty("location", routeUrl(g, str(b, "name")));
                return ok(res);
            }
            default:
                return notFound();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Cards
    //---------------------------------------------------------------------------------------------

    private JsonObject cardEvent(JsonObject card, String type, JsonObject member, JsonElement data)
    {
        long now = now();
        JsonObject e = new JsonObject();
        e.addProperty("id", Long.toString(_s.nextId()));
        e.addProperty("card_id", str(card, "id"));
        if (null != member)
        {
            e.add("card_member_id", member.get("id"));
            e.add("user_id", member.get("user_id"));
        }
        e.addProperty("type", type);
        e.addProperty("kind", "activity");
        e.addProperty("created_time", now);
        e.addProperty("last_modified_time", now);
        e.add("data", null != data ? data : new JsonObject());
        card.getAsJsonArray("$activity").add(e);
        return e;
    }

    private static JsonObject byKey(JsonArray list, String key, String value)
    {
        for (JsonElement e : list)
        {
            if (value.equals(str(e.getAsJsonObject(), key)))
            {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The card as a member sees it ("self" marks the caller's member). */
    private JsonObject cardJson(JsonObject c, JsonObject self)
    {
        JsonObject json = out(c).getAsJsonObject();
        for (JsonElement m : json.getAsJsonArray("members"))
        {
            m.getAsJsonObject().addProperty("self", self.get("id").getAsString().equals(str(m.getAsJsonObject(), "user_id")));
        }
        return json;
    }

    private JsonObject cardByInvite(String code)
    {
        for (JsonObject c : _s.cards.values())
        {
            if (code.equals(str(c, "invite_code")))
            {
                return c;
            }
            for (JsonElement i : c.getAsJsonArray("invites"))
            {
                if (code.equals(str(obj(i.getAsJsonObject().get("invite")), "code")))
                {
                    return c;
                }
            }
        }
        return null;
    }

    private StubServer.Res cards(StubServer.Req r, JsonObject self)
    {
        String me = self.get("id").getAsString();
        if (r.is("cards"))
        {
            JsonArray all = new JsonArray();
            for (JsonObject c : _s.cards.values())
            {
                if (null != byKey(c.getAsJsonArray("members"), "user_id", me))
                {
                    all.add(cardJson(c, self));
                }
            }
            return ok(all);
        }
        if (r.is("cards", "types"))
        {
            return ok(_s.cardTypes);
        }
        if (r.parts.length >= 3 && r.parts[1].equals("invites"))
        {
            JsonObject c = cardByInvite(r.parts[2]);
            if (null == c || (null != r.q("card_id") && !r.q("card_id").equals(str(c, "id"))))
            {
                return fail(404, "invalid_access", null);
            }
            JsonObject m = byKey(c.getAsJsonArray("members"), "user_id", me);
            if (r.is("cards", "invites", "*", "join"))
            {
                if (null == m)
                {
                    m = new JsonObject();
                    m.addProperty("id", "m" + _s.nextId());
                    m.addProperty("user_id", me);
                    m.add("name", self.get("name"));
                    m.addProperty("state", 1);
                    c.getAsJsonArray("members").add(m);
                    cardEvent(c, "member_added", m, m);
                }
            }
            // Joining through an invite of a known card answers the membership, else the card.
            boolean member = null != r.q("card_id") && null != m;
            JsonObject res = member ? m.deepCopy() : cardJson(c, self);
            res.addProperty("type", member ? "card_member" : "card");
            return ok(res);
        }
        JsonObject c = _s.cards.get(r.parts[1]);
        JsonObject m = (null == c) ? null : byKey(c.getAsJsonArray("members"), "user_id", me);
        if (null == m || bool(c, "$expired"))
        {
            return fail(403, "invalid_access", null);
        }
        if (r.parts.length == 2)
        {
            return ok(cardJson(c, self));
        }
        JsonObject b = r.obj();
        String sub = r.parts.length > 3 ? r.parts[3] : null;
        switch (r.parts[2])
        {
            case "activity":
            {
                if ("POST".equals(r.method))
                {
                    return ok(cardEvent(c, str(b, "event"), m, b.get("data")));
                }
                long from = null != r.q("from_ts") ? Long.parseLong(r.q("from_ts")) : Long.MIN_VALUE;
                long to = null != r.q("to_ts") ? Long.parseLong(r.q("to_ts")) : Long.MAX_VALUE;
                List<JsonObject> events = new ArrayList<>();
                for (JsonElement e : c.getAsJsonArray("$activity"))
                {
                    long ts = e.getAsJsonObject().get("created_time").getAsLong();
                    if (ts >= from && ts <= to)
                    {
                        events.add(e.getAsJsonObject());
                    }
                }
                if ("newest".equals(r.q("sort")))
                {
                    java.util.Collections.reverse(events);
                }
                int limit = null != r.q("limit") ? Integer.parseInt(r.q("limit")) : events.size();
                JsonArray res = new JsonArray();
                events.stream().limit(limit).forEach(res::add);
                return ok(res);
            }
            case "ticket":
            case "request":
            {
                // A ticket shared into the card, or one asked of another member.
                JsonObject target = "request".equals(r.parts[2]) ? byKey(c.getAsJsonArray("members"), "id", String.valueOf(str(b, "card_member_id"))) : m;
                if (null == target)
                {
                    return fail(404, "invalid_access", null);
                }
                JsonObject ticket = new JsonObject();
                ticket.add("card_id", c.get("id"));
                ticket.add("card_member_id", target.get("id"));
                for (String k : new String[] {"ticket_id", "invite_code", "reference"})
                {
                    if (b.has(k)) ticket.add(k, b.get(k));
                }
                target.add(r.parts[2], ticket);
                return ok(cardEvent(c, "request".equals(r.parts[2]) ? "ticket_requested" : "member_state_updated", m, ticket));
            }
            case "invites":
            {
                if (null == sub)
                {
                    JsonObject invite = new JsonObject();
                    invite.addProperty("id", "i" + _s.nextId());
                    invite.add("invite", _s.newInvite(b));
                    c.getAsJsonArray("invites").add(invite);
                    cardEvent(c, "invite_added", m, invite);
                    return ok(invite);
                }
                JsonObject invite = byKey(c.getAsJsonArray("invites"), "id", sub);
                if (null == invite)
                {
                    return fail(404, "invalid_access", null);
                }
                if ("DELETE".equals(r.method))
                {
                    c.getAsJsonArray("invites").remove(invite);
                    cardEvent(c, "invite_removed", m, invite);
                }
                return ok(invite);
            }
            case "members":
            {
                JsonObject member = null == sub ? null : byKey(c.getAsJsonArray("members"), "id", sub);
                if (null == member)
                {
                    return fail(404, "invalid_access", null);
                }
                if ("DELETE".equals(r.method))
                {
                    c.getAsJsonArray("members").remove(member);
                    cardEvent(c, "member_removed", m, member);
                }
                return ok(member);
            }
            case "objects":
            {
                if (null == sub)
                {
                    JsonObject object = b.deepCopy();
                    object.addProperty("id", "o" + _s.nextId());
                    object.add("card_id", c.get("id"));
                    object.add("member_id", m.get("id"));
                    object.addProperty("user_id", me);
                    c.getAsJsonArray("objects").add(object);
                    cardEvent(c, "object_added", m, object);
                    return ok(object);
                }
                JsonObject object = byKey(c.getAsJsonArray("objects"), "id", sub);
                if (null == object)
                {
                    // Removing what is gone already succeeds.
                    return "DELETE".equals(r.method) ? ok(new JsonObject()) : fail(404, "invalid_access", null);
                }
                if ("PUT".equals(r.method))
                {
                    b.entrySet().forEach(e -> object.add(e.getKey(), e.getValue()));
                    object.addProperty("id", sub);
                    cardEvent(c, "object_updated", m, object);
                }
                else if ("DELETE".equals(r.method))
                {
                    c.getAsJsonArray("objects").remove(object);
                    cardEvent(c, "object_removed", m, object);
                }
                return ok(object);
            }
            case "expire":
                c.addProperty("$expired", true);
                cardEvent(c, "card_modified", m, null);
                return ok(new JsonObject());
            default:
                return notFound();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Pickups seen by the customer
    //---------------------------------------------------------------------------------------------

    private StubServer.Res pickup(StubServer.Req r)
    {
        JsonObject b = r.obj();
        String foreign = null != r.q("foreign_id") ? r.q("foreign_id") : str(b, "foreign_id");
        String code = null != r.q("request_invite_code") ? r.q("request_invite_code") : str(b, "request_invite_code");
        JsonObject found = null;
        for (JsonObject p : _s.pickups.values())
        {
            if ((null != foreign && foreign.equals(str(p, "foreign_id")))
                || (null != code && code.equals(str(obj(p.get("request")), "invite_code"))))
            {
                found = p;
            }
        }
        if (null == found)
        {
            return notFound();
        }
        if (r.is("pickup", "set_eta"))
        {
            found.addProperty("manual_eta", now() + num(b, "eta_minutes", 0) * 60000L);
        }
        return ok(out(found));
    }

    //---------------------------------------------------------------------------------------------
    // Directions and places
    //---------------------------------------------------------------------------------------------

    /** Metres per second by travel mode. */
    private static double speed(String mode)
    {
        switch (null == mode ? "drive" : mode)
        {
            case "walk":
                return 1.4;
            case "cycle":
                return 4.5;
            case "transit":
                return 8.0;
            default:
                return 13.9;
        }
    }

    /**
     * A route from start to end: the great-circle line cut into legs of about 500 m, its length,
     * and the time at the travel mode's speed (milliseconds).
     */
    private StubServer.Res route(StubServer.Req r)
    {
        double[] a = latLng(r.q("start"));
        double[] b = latLng(r.q("end"));
        if (null == a || null == b)
        {
            return fail(400, "no_route", null);
        }
        double distance = distance(a[0], a[1], b[0], b[1]);
        int legs = (int) Math.max(1, Math.min(200, Math.ceil(distance / 500.0)));
        StringBuilder points = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (int i = 0; i <= legs; i++)
        {
            double f = (double) i / legs;
            long lat = Math.round((a[0] + (b[0] - a[0]) * f) * 1e5);
            long lng = Math.round((a[1] + (b[1] - a[1]) * f) * 1e5);
            polyline(points, lat - lastLat);
            polyline(points, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("distance", Math.round(distance));
        summary.addProperty("travel_time", Math.round(distance / speed(r.q("travel_mode")) * 1000.0));
        JsonObject line = new JsonObject();
        line.addProperty("points", points.toString());
        JsonObject res = new JsonObject();
        res.add("summary", summary);
        res.add("line", line);
        return ok(res);
    }

    private static void polyline(StringBuilder sb, long value)
    {
        long v = (value < 0) ? ~(value << 1) : (value << 1);
        while (v >= 0x20)
        {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static double[] latLng(String s)
    {
        try
        {
            String[] p = s.split(",");
            return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
        }
        catch (RuntimeException ex)
        {
            return null;
        }
    }

    static double distance(double lat1, double lng1, double lat2, double lng2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    /** Seed places whose name or address holds the query, nearest to "location" first. */
    private StubServer.Res places(StubServer.Req r)
    {
        String q = null != r.q("query") ? r.q("query").toLowerCase(Locale.ROOT) : "";
        double[] at = null != r.q("location") ? latLng(r.q("location")) : null;
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : _s.places)
        {
            JsonObject p = e.getAsJsonObject();
            String text = (String.valueOf(str(p, "description")) + " " + String.valueOf(str(p, "address"))).toLowerCase(Locale.ROOT);
            if (text.contains(q))
            {
                hits.add(p);
            }
        }
        if (null != at)
        {
            hits.sort(Comparator.comparingDouble(p -> distance(at[0], at[1], p.get("lat").getAsDouble(), p.get("lng").getAsDouble())));
        }
        JsonArray items = new JsonArray();
        hits.forEach(items::add);
        JsonObject res = new JsonObject();
        res.add("items", items);
        return ok(res);
    }

    //---------------------------------------------------------------------------------------------
    // Envelope
    //---------------------------------------------------------------------------------------------

    private static JsonObject meta()
    {
        JsonObject meta = new JsonObject();
        meta.addProperty("time", now());
        return meta;
    }

    static StubServer.Res ok(JsonElement response)
    {
        JsonObject env = new JsonObject();
        env.addProperty("result", "ok");
        // A copy: later calls of the same batch must not change what this one answered.
        env.add("response", out(response));
        env.add("meta", meta());
        return StubServer.Res.json(200, env);
    }

    static StubServer.Res fail(int code, String error, String detail)
    {
        JsonObject env = new JsonObject();
        env.addProperty("result", "failure");
        JsonObject meta = meta();
        meta.addProperty("error", error);
        if (null != detail)
        {
            meta.addProperty("error_detail", detail);
        }
        env.add("meta", meta);
        return StubServer.Res.json(code, env);
    }

    private static StubServer.Res notFound()
    {
        return fail(404, "not_found", null);
    }
}
