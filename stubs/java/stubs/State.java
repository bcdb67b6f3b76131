// Stands in for the servers' storage: the shared in-memory state behind the EnRoute API and the
// SDK API (organization, agents, tasks, sessions, pickups, SDK users, tickets, chat rooms ...),
// filled from a seed file. Keys starting with '$' are kept server-side and never sent.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class State
{
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final SecureRandom RANDOM = new SecureRandom();

    // EnRoute side
    public JsonObject org;
    public final Map<Long, JsonObject> agents = new LinkedHashMap<>();
    public final Map<Long, JsonObject> tasks = new LinkedHashMap<>();
    public final Map<Long, JsonObject> operations = new LinkedHashMap<>();
    public final Map<Long, JsonObject> sessions = new LinkedHashMap<>();
    public final Map<String, JsonObject> pickups = new LinkedHashMap<>();
    public final Map<String, long[]> tokens = new LinkedHashMap<>();      // token -> {agentId, expiry}
    public final List<JsonObject> logs = new ArrayList<>();
    public final List<JsonElement> feedback = new ArrayList<>();

    // SDK side
    public final Map<String, JsonObject> users = new LinkedHashMap<>();     // user id -> user
    public final Map<String, String[]> coreTokens = new LinkedHashMap<>(); // token -> {userId, expiry}
    public final Map<String, JsonObject> tickets = new LinkedHashMap<>();
    public final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    public final Map<String, JsonObject> premiumInvites = new LinkedHashMap<>();  // id -> premium invite
    // Stands in for the app store that checks purchase receipts: receipt -> product id of a paid purchase. Only tests
    // put purchases here, so every receipt is unpaid otherwise.
    public final Map<String, String> storePurchases = new LinkedHashMap<>();
    // Pairing codes shown by devices waiting to be paired: code -> {"code","created_time","user_id"?}; user_id is the
    // SDK user that claimed it.
    public final Map<String, JsonObject> pairings = new LinkedHashMap<>();
    // What the in-flight Wi-Fi portal stand-in reports (/inflight/status): the flight and the aircraft's position, or
    // null while not on a flight.
    public JsonObject flight;
    public final Map<String, JsonObject> groups = new LinkedHashMap<>();
    public final Map<String, JsonObject> cards = new LinkedHashMap<>();
    public final Map<String, String> routes = new LinkedHashMap<>();       // "tagId/name" -> GeoJSON
    public JsonArray places = new JsonArray();
    public JsonArray predefinedMessages = new JsonArray();
    public JsonArray cardTypes = new JsonArray();
    public JsonObject sdkConfig = new JsonObject();

    public String host = "localhost";      // host[:port] this process answers on
    BiConsumer<String, String> pusher;     // (channel, data) -> NEW_MESSAGE
    private long _nextId = 1000;

    //---------------------------------------------------------------------------------------------
    // Seed
    //---------------------------------------------------------------------------------------------

    public synchronized void seed(Path file) throws Exception
    {
        JsonObject seed = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        long now = now();
        org = seed.getAsJsonObject("organization");
        org.addProperty("briroto_api_server", host);
        for (JsonElement e : arr(seed, "agents"))
        {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("$login", a.remove("login").getAsString());
            a.addProperty("$password", a.remove("password").getAsString());
            a.addProperty("$org", org.get("_id").getAsLong());
            if (!a.has("on_shift")) a.addProperty("on_shift", false);
            agents.put(id(a), a);
            coreUserFor(a);
        }
        for (JsonElement e : arr(seed, "tasks"))
        {
            JsonObject t = e.getAsJsonObject();
            relative(t, "due_in", "due_time", now);
            newTask(t);
        }
        for (JsonElement e : arr(seed, "sessions"))
        {
            JsonObject s = e.getAsJsonObject();
            s.add("$tasks", s.remove("tasks"));
            s.addProperty("org_id", org.get("_id").getAsLong());
            s.addProperty("created_time", now);
            sessions.put(id(s), s);
        }
        for (JsonElement e : arr(seed, "pickups"))
        {
            JsonObject p = e.getAsJsonObject();
            relative(p, "due_in", "due_time", now);
            newPickup(p, p.has("customer") ? p.remove("customer").getAsString() : "Customer",
                      p.has("destination") ? p.remove("destination").getAsJsonObject() : null);
        }
        places = arr(seed, "places");
        predefinedMessages = arr(seed, "predefined_messages");
        cardTypes = arr(seed, "card_types");
        for (JsonElement e : arr(seed, "cards"))
        {
            JsonObject c = e.getAsJsonObject();
            for (String k : new String[] {"members", "invites", "objects", "$activity"})
            {
                c.add(k, new JsonArray());
            }
            cards.put(c.get("id").getAsString(), c);
        }
        if (seed.has("sdk_config"))
        {
            sdkConfig = seed.getAsJsonObject("sdk_config");
        }
        for (long i : sessions.keySet()) _nextId = Math.max(_nextId, i + 1);
    }

    private static void relative(JsonObject o, String from, String to, long now)
    {
        if (o.has(from))
        {
            o.addProperty(to, now + o.remove(from).getAsLong());
        }
    }

    //---------------------------------------------------------------------------------------------
    // EnRoute entities
    //---------------------------------------------------------------------------------------------

    public synchronized long nextId()
    {
        return _nextId++;
    }

    public JsonObject newTask(JsonObject t)
    {
        if (!t.has("_id")) t.addProperty("_id", nextId());
        _nextId = Math.max(_nextId, id(t) + 1);
        t.addProperty("created_time", now());
        if (!t.has("chat_channel")) t.addProperty("chat_channel", nextId());
        if (!t.has("metadata")) t.add("metadata", new JsonArray());
        tasks.put(id(t), t);
        return t;
    }

    public JsonObject newPickup(JsonObject p, String customer, JsonObject destination)
    {
        if (!p.has("id")) p.addProperty("id", "p" + nextId());
        p.addProperty("created_time", now());
        if (!p.has("phase")) p.addProperty("phase", "new");
        if (!p.has("chat_channel")) p.addProperty("chat_channel", nextId());
        // The customer shares a ticket with the store; its invite code lets the agent follow it.
        JsonObject user = newUser(customer);
        JsonObject ticket = createTicket(user, 24L * 3600000L, customer, destination, null);
        setProperty(ticket, 0, "phase", new JsonPrimitive(p.get("phase").getAsString()));
        JsonObject request = p.has("request") ? p.getAsJsonObject("request") : new JsonObject();
        request.addProperty("invite_code", ticket.get("code").getAsString());
        if (!request.has("delivery_channels"))
        {
            JsonObject channel = new JsonObject();
            channel.addProperty("name", customer);
            request.add("delivery_channels", one(channel));
        }
        p.add("request", request);
        p.addProperty("$ticket", ticket.get("id").getAsString());
        pickups.put(p.get("id").getAsString(), p);
        return p;
    }

    public JsonObject agentForToken(String token)
    {
        long[] entry = (null == token) ? null : tokens.get(token);
        if (null == entry || entry[1] < now())
        {
            return null;
        }
        return agents.get(entry[0]);
    }

    public String issueToken(JsonObject agent, long seconds)
    {
        String token = randomString(32);
        tokens.put(token, new long[] {id(agent), now() + seconds * 1000L});
        return token;
    }

    //---------------------------------------------------------------------------------------------
    // SDK users and tickets
    //---------------------------------------------------------------------------------------------

    /** The SDK account handed out with an agent (its "briroto" object), made on first use. */
    public JsonObject coreUserFor(JsonObject agent)
    {
        if (!agent.has("briroto"))
        {
            JsonObject user = newUser(agent.get("name").getAsString());
            user.addProperty("$agent", id(agent));
            JsonObject b = new JsonObject();
            b.addProperty("username", user.get("id").getAsString());
            b.addProperty("password", user.get("$password").getAsString());
            b.addProperty("device_id", user.get("$device_id").getAsString());
            agent.add("briroto", b);
        }
        return users.get(agent.getAsJsonObject("briroto").get("username").getAsString());
    }

    public JsonObject newUser(String name)
    {
        JsonObject user = new JsonObject();
        user.addProperty("id", "u" + nextId() + randomString(4));
        user.addProperty("name", name);
        user.addProperty("$password", randomString(16));
        user.addProperty("$device_id", randomString(16));
        user.add("$pois", new JsonObject());
        user.add("$triggers", new JsonObject());
        user.add("$devices", new JsonObject());
        user.add("$favorites", new JsonObject());
        users.put(user.get("id").getAsString(), user);
        return user;
    }

    public JsonObject userForToken(String token)
    {
        String[] entry = (null == token) ? null : coreTokens.get(token);
        if (null == entry || Long.parseLong(entry[1]) < now())
        {
            return null;
        }
        return users.get(entry[0]);
    }

    public JsonObject createTicket(JsonObject owner, long duration, String name, JsonObject destination, JsonArray recipients)
    {
        long now = now();
        JsonObject t = new JsonObject();
        String id = "t" + nextId() + randomString(6);
        t.addProperty("id", id);
        t.addProperty("code", randomString(10));
        t.addProperty("$owner", owner.get("id").getAsString());
        t.addProperty("name", name);
        t.addProperty("standalone", true);
        t.addProperty("state", "active");
        t.addProperty("start_time", now);
        t.addProperty("end_time", now + duration);
        t.addProperty("duration", duration);
        t.add("properties", new JsonArray());
        t.add("invites", new JsonArray());
        t.add("$locations", new JsonArray());
        t.addProperty("$modified", now);
        tickets.put(id, t);
        if (null != destination)
        {
            setProperty(t, 0, "destination", destination);
        }
        if (null != recipients)
        {
            for (JsonElement r : recipients)
            {
                addInvite(t, r.getAsJsonObject());
            }
        }
        return t;
    }

    /**
     * An invite from an invite body {"type","subtype","name","address","reference","brand","text",
     * "send"}; a bare recipient {"address"} works too. State 4: the server delivered it; 2 (with
     * "send":"client"): created, the app delivers it.
     */
    public JsonObject newInvite(JsonObject body)
    {
        JsonObject invite = new JsonObject();
        for (String k : new String[] {"type", "subtype", "name", "address", "reference", "brand", "text"})
        {
            if (body.has(k) && !body.get(k).isJsonNull())
            {
                invite.add(k, body.get(k));
            }
        }
        String address = str(body, "address");
        if (!invite.has("type"))
        {
            invite.addProperty("type", (null != address && address.contains("@")) ? "email" : "sms");
        }
        String code = randomString(10);
        invite.addProperty("code", code);
        invite.addProperty("state", "client".equals(str(body, "send")) ? 2 : 4);
        invite.addProperty("url", "https://" + host + "/" + code);
        invite.addProperty("created_time", now());
        return invite;
    }

    public JsonObject addInvite(JsonObject ticket, JsonObject body)
    {
        JsonObject invite = newInvite(body);
        ticket.getAsJsonArray("invites").add(invite);
        touch(ticket);
        return invite;
    }

    /** Finds a ticket by its own code or one of its invite codes. */
    public JsonObject ticketByCode(String code)
    {
        for (JsonObject t : tickets.values())
        {
            if (code.equals(str(t, "code")))
            {
                return t;
            }
            for (JsonElement i : t.getAsJsonArray("invites"))
            {
                if (code.equals(str(i.getAsJsonObject(), "code")))
                {
                    return t;
                }
            }
        }
        return null;
    }

    /** A property row {t,pid,n,v}; a later row with the same pid and name replaces the earlier. */
    public void setProperty(JsonObject ticket, long pid, String name, JsonElement value)
    {
        setProperty(ticket, now(), pid, name, value);
    }

    public void setProperty(JsonObject ticket, long time, long pid, String name, JsonElement value)
    {
        JsonArray props = ticket.getAsJsonArray("properties");
        for (int i = props.size() - 1; i >= 0; i--)
        {
            JsonObject p = props.get(i).getAsJsonObject();
            if (p.get("pid").getAsLong() == pid && name.equals(str(p, "n")))
            {
                if (p.get("t").getAsLong() > time)
                {
                    return;     // an older row does not replace a newer one
                }
                props.remove(i);
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("t", time);
        row.addProperty("pid", pid);
        row.addProperty("n", name);
        row.add("v", null == value ? JsonNull.INSTANCE : value);
        props.add(row);
        touch(ticket);
    }

    public void endTicket(JsonObject ticket, boolean completed)
    {
        long now = now();
        if (completed)
        {
            setProperty(ticket, 0, "completed", new JsonPrimitive(true));
        }
        if (ticket.get("end_time").getAsLong() > now)
        {
            ticket.addProperty("end_time", now);
            ticket.addProperty("duration", now - ticket.get("start_time").getAsLong());
        }
        ticket.addProperty("state", "expired");
        touch(ticket);
    }

    public void touch(JsonObject ticket)
    {
        // Strictly increasing, so a poll "since" a modification time sees every later change.
        long t = Math.max(now(), ticket.get("$modified").getAsLong() + 1);
        ticket.addProperty("$modified", t);
    }

    /** Expired by time: its state follows the clock. */
    public void refreshState(JsonObject ticket)
    {
        if ("active".equals(str(ticket, "state")) && ticket.get("end_time").getAsLong() <= now())
        {
            ticket.addProperty("state", "expired");
        }
    }

    //---------------------------------------------------------------------------------------------
    // Chat
    //---------------------------------------------------------------------------------------------

    public JsonObject room(String id)
    {
        JsonObject room = rooms.get(id);
        if (null == room)
        {
            room = new JsonObject();
            room.addProperty("id", id);
            room.addProperty("name", id);
            room.addProperty("sequence_number", 0);
            room.add("messages", new JsonArray());
            rooms.put(id, room);
        }
        return room;
    }

    public JsonObject postMessage(String roomId, String author, String contents, boolean agent, String origin)
    {
        JsonObject room = room(roomId);
        long seq = room.get("sequence_number").getAsLong() + 1;
        room.addProperty("sequence_number", seq);
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId());
        m.addProperty("sequence_id", seq);
        m.addProperty("author", author);
        m.addProperty("created_time", now());
        m.addProperty("contents", contents);
        m.addProperty("is_agent", agent);
        if (null != origin) m.addProperty("origin", origin);
        room.getAsJsonArray("messages").add(m);
        if (null != pusher)
        {
            pusher.accept(roomId, GSON.toJson(m));
        }
        return m;
    }

    //---------------------------------------------------------------------------------------------
    // JSON helpers
    //---------------------------------------------------------------------------------------------

    /** A deep copy without the server-side ('$') keys. */
    public static JsonElement out(JsonElement e)
    {
        if (e instanceof JsonObject)
        {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> kv : ((JsonObject) e).entrySet())
            {
                if (!kv.getKey().startsWith("$"))
                {
                    copy.add(kv.getKey(), out(kv.getValue()));
                }
            }
            return copy;
        }
        if (e instanceof JsonArray)
        {
            JsonArray copy = new JsonArray();
            for (JsonElement x : (JsonArray) e)
            {
                copy.add(out(x));
            }
            return copy;
        }
        return e;
    }

    public static JsonArray arr(JsonObject o, String key)
    {
        return (null != o && o.has(key) && o.get(key).isJsonArray()) ? o.getAsJsonArray(key) : new JsonArray();
    }

    public static JsonObject obj(JsonElement e)
    {
        return (null != e && e.isJsonObject()) ? e.getAsJsonObject() : new JsonObject();
    }

    public static String str(JsonObject o, String key)
    {
        return (null != o && o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsString() : null;
    }

    public static long num(JsonObject o, String key, long dflt)
    {
        return (null != o && o.has(key) && o.get(key).isJsonPrimitive()) ? o.get(key).getAsLong() : dflt;
    }

    public static boolean bool(JsonObject o, String key)
    {
        return null != o && o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    public static long id(JsonObject o)
    {
        return o.get("_id").getAsLong();
    }

    public static JsonArray one(JsonElement e)
    {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static String randomString(int n)
    {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++)
        {
            b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return b.toString();
    }
}
