// Stands in for the EnRoute REST API (https://{base}/api/v1/...): account login/logout, the
// organization and its config, agents and shifts, tasks, operations and phases, sessions,
// pickups, diagnostics, and POST /api/v1/batch. Envelope {"result":"ok","body":...} or
// {"result":"failure","error":...}, always HTTP 200; batches are answered entry by entry.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static stubs.State.arr;
import static stubs.State.bool;
import static stubs.State.id;
import static stubs.State.now;
import static stubs.State.num;
import static stubs.State.obj;
import static stubs.State.out;
import static stubs.State.str;

class EnRouteApi
{
    static final long TOKEN_SECONDS = 30L * 24 * 3600;   // well above the client's 1 h margin

    private final State _s;

    EnRouteApi(State state)
    {
        _s = state;
    }

    StubServer.Res handle(StubServer.Req req)
    {
        synchronized (_s)
        {
            StubServer.Res res = req.is("batch") ? batch(req) : one(req);
            // Application outcomes travel in the envelope; the HTTP status stays 200.
            res.code = 200;
            return res;
        }
    }

    private StubServer.Res batch(StubServer.Req req)
    {
        if (null == _s.agentForToken(req.token))
        {
            return fail(401, "invalid_token");
        }
        JsonArray answers = new JsonArray();
        for (JsonElement e : arr(wrap(req.body), "a"))
        {
            JsonObject entry = e.getAsJsonObject();
            String url = str(entry, "url");
            url = url.startsWith("/") ? url.substring(1) : url;
            url = url.startsWith("api/v1/") ? url.substring("api/v1/".length()) : url;
            StubServer.Req sub = new StubServer.Req(str(entry, "method"), url, entry.get("body"), req.token);
            StubServer.Res r = one(sub);
            JsonObject answer = new JsonObject();
            answer.addProperty("code", r.code);
            answer.add("body", r.json);
            answers.add(answer);
        }
        return ok(answers);
    }

    private static JsonObject wrap(JsonElement body)
    {
        JsonObject o = new JsonObject();
        o.add("a", body);
        return o;
    }

    //---------------------------------------------------------------------------------------------
    // Routing
    //---------------------------------------------------------------------------------------------

    private StubServer.Res one(StubServer.Req r)
    {
        if (r.is("account", "login"))
        {
            return login(r);
        }
        JsonObject self = _s.agentForToken(r.token);
        if (null == self)
        {
            return fail(401, "invalid_token");
        }
        if (r.is("account", "logout"))
        {
            _s.tokens.remove(r.token);
            return ok(new JsonObject());
        }
        String p0 = r.parts[0];
        switch (p0)
        {
            case "org":
                return org(r, self);
            case "agent":
                return agent(r, self);
            case "task":
                return task(r, self);
            case "operation":
                return operation(r, self);
            case "session":
                return session(r, self);
            case "pickup":
                return pickup(r, self);
            case "feedback":
                if (r.is("feedback", "agents", "submit"))
                {
                    _s.feedback.add(r.body);
                    return ok(new JsonObject());
                }
                break;
            case "logs":
                if (r.is("logs", "submit"))
                {
                    for (JsonElement item : arr(wrap(r.body), "a"))
                    {
                        JsonObject log = item.getAsJsonObject();
                        log.addProperty("$agent", id(self));
                        log.addProperty("$received", now());
                        _s.logs.add(log);
                    }
                    return ok(new JsonObject());
                }
                break;
            default:
                break;
        }
        return fail(404, "not_found");
    }

    private StubServer.Res login(StubServer.Req r)
    {
        JsonObject profile = obj(r.obj().get("profile"));
        String user = str(profile, "username");
        String password = str(profile, "password");
        for (JsonObject a : _s.agents.values())
        {
            if (a.get("$login").getAsString().equals(user) && a.get("$password").getAsString().equals(password))
            {
                JsonObject body = new JsonObject();
                body.addProperty("access_token", _s.issueToken(a, TOKEN_SECONDS));
                body.addProperty("expires_in", TOKEN_SECONDS);
                return ok(body);
            }
        }
        return fail(400, "invalid_credentials");
    }

    //---------------------------------------------------------------------------------------------
    // Organization
    //---------------------------------------------------------------------------------------------

    private StubServer.Res org(StubServer.Req r, JsonObject self)
    {
        long orgId = id(_s.org);
        if (r.parts.length < 2 || !(r.parts[1].equals("self") || r.parts[1].equals(Long.toString(orgId))))
        {
            return fail(403, "access_denied");
        }
        if (r.parts.length == 2)
        {
            JsonObject org = out(_s.org).getAsJsonObject();
            if (!"true".equals(r.q("config")))
            {
                org.remove("config");
            }
            return ok(org);
        }
        switch (r.parts[2])
        {
            case "agents":
            {
                JsonArray list = new JsonArray();
                for (JsonObject a : _s.agents.values())
                {
                    list.add(agentJson(a, self));
                }
                return ok(list);
            }
            case "create_agent":
            {
                if (!isAdmin(self))
                {
                    return fail(403, "access_denied");
                }
                JsonObject b = r.obj();
                String login = str(b, "username");
                for (JsonObject a : _s.agents.values())
                {
                    if (a.get("$login").getAsString().equals(login))
                    {
                        return fail(409, "already_exists");
                    }
                }
                JsonObject a = new JsonObject();
                a.addProperty("_id", _s.nextId());
                a.addProperty("name", str(b, "name"));
                a.addProperty("display_name", str(b, "name"));
                a.add("roles", b.has("roles") ? b.get("roles") : State.one(new JsonPrimitive("agent")));
                a.add("tags", new JsonArray());
                a.addProperty("on_shift", false);
                a.addProperty("$login", login);
                a.addProperty("$password", null != str(b, "password") ? str(b, "password") : State.randomString(12));
                a.addProperty("$org", orgId);
                _s.agents.put(id(a), a);
                _s.coreUserFor(a);
                return ok(agentJson(a, self));
            }
            case "create_task":
            {
                JsonObject b = r.obj();
                JsonObject t = new JsonObject();
                for (String k : Arrays.asList("description", "due_time", "recipients", "destination", "metadata"))
                {
                    if (b.has(k) && !b.get(k).isJsonNull() && !(k.equals("due_time") && b.get(k).getAsLong() <= 0))
                    {
                        t.add(k, b.get(k));
                    }
                }
                if (null != r.q("agent_id"))
                {
                    t.addProperty("agent_id", Long.parseLong(r.q("agent_id")));
                }
                return ok(taskJson(_s.newTask(t)));
            }
            case "sessions":
            {
                // Sessions under way in the organization (the "target" view for active agents).
                JsonArray list = new JsonArray();
                for (JsonObject s : _s.sessions.values())
                {
                    boolean started = s.has("start_time") && !bool(s, "completed");
                    if (!"started".equals(r.q("state")) || started)
                    {
                        list.add(sessionJson(s));
                    }
                }
                return ok(list);
            }
            case "pickups":
                return pickupList(r);
            default:
                return fail(404, "not_found");
        }
    }

    //---------------------------------------------------------------------------------------------
    // Agents
    //---------------------------------------------------------------------------------------------

    private StubServer.Res agent(StubServer.Req r, JsonObject self)
    {
        JsonObject a = r.parts.length > 1 && r.parts[1].equals("self") ? self
                     : r.parts.length > 1 ? _s.agents.get(parseLong(r.parts[1])) : null;
        if (null == a)
        {
            return fail(404, "not_found");
        }
        if (r.parts.length == 2)
        {
            return ok(agentJson(a, self));
        }
        boolean other = a != self;
        String action = r.parts[2];
        JsonObject b = r.obj();
        switch (action)
        {
            case "tasks":
                return ok(taskList(r, a));
            case "operations":
            {
                JsonArray list = new JsonArray();
                for (JsonObject op : _s.operations.values())
                {
                    JsonObject t = _s.tasks.get(op.get("task_id").getAsLong());
                    boolean ongoing = !op.get("completed").getAsBoolean();
                    if (null != t && num(t, "agent_id", -1) == id(a) && (!"ongoing".equals(r.q("state")) || ongoing))
                    {
                        list.add(out(op));
                    }
                }
                return ok(list);
            }
            case "sessions":
                return ok(sessionList(r, a));
            case "start_shift":
            case "complete_shift":
            {
                if (!bool(obj(obj(_s.org.get("config")).get("shifts")), "enabled"))
                {
                    return fail(400, "shifts_disabled");
                }
                a.addProperty("on_shift", action.equals("start_shift"));
                a.addProperty("on_shift_last_modified", now());
                return ok(agentJson(a, self));
            }
            default:
                break;
        }
        // Changing another agent needs the admin role.
        if (other && !isAdmin(self))
        {
            return fail(403, "access_denied");
        }
        switch (action)
        {
            case "remove":
                _s.agents.remove(id(a));
                _s.tokens.values().removeIf(t -> t[0] == id(a));
                return ok(new JsonObject());
            case "profile_update":
                a.add("name", b.get("name"));
                return ok(agentJson(a, self));
            case "link_account":
                a.addProperty("$password", str(obj(b.get("profile")), "password"));
                return ok(new JsonObject());
            case "update_avatar":
            {
                String name = "a" + _s.nextId() + ".jpg";
                _s.images.put(name, r.raw);
                String url = "https://" + _s.host + "/images/" + name;
                _s.coreUserFor(a).addProperty("avatar", url);
                return ok(new JsonObject());
            }
            case "set_roles":
                a.add("roles", r.body);
                return ok(agentJson(a, self));
            case "update":
                if (b.has("tags"))
                {
                    a.add("tags", b.get("tags"));
                }
                return ok(agentJson(a, self));
            default:
                return fail(404, "not_found");
        }
    }

    private JsonObject agentJson(JsonObject a, JsonObject self)
    {
        JsonObject json = out(a).getAsJsonObject();
        JsonObject user = _s.coreUserFor(a);
        if (a != self)
        {
            // Only the agent itself gets its SDK password and device.
            JsonObject b = new JsonObject();
            b.addProperty("username", user.get("id").getAsString());
            json.add("briroto", b);
        }
        return json;
    }

    private static boolean isAdmin(JsonObject agent)
    {
        return arr(agent, "roles").contains(new JsonPrimitive("admin"));
    }

    //---------------------------------------------------------------------------------------------
    // Tasks and operations
    //---------------------------------------------------------------------------------------------

    private JsonArray taskList(StubServer.Req r, JsonObject agent)
    {
        boolean completed = "completed".equals(r.q("state"));
        long from = null != r.q("from_ts") ? Long.parseLong(r.q("from_ts")) : Long.MIN_VALUE;
        long to = null != r.q("to_ts") ? Long.parseLong(r.q("to_ts")) : Long.MAX_VALUE;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : _s.tasks.values())
        {
            if (num(t, "agent_id", -1) != id(agent) || completed != t.has("completed_time"))
            {
                continue;
            }
            if (completed && t.get("completed_time").getAsLong() < from)
            {
                continue;
            }
            if ("due_time".equals(r.q("time_field")) && num(t, "due_time", Long.MIN_VALUE) > to)
            {
                continue;
            }
            list.add(t);
        }
        list.sort(Comparator.comparingLong((JsonObject t) -> num(t, "order", Long.MAX_VALUE))
                      .thenComparingLong(t -> num(t, "due_time", Long.MAX_VALUE))
                      .thenComparingLong(State::id));
        if ("desc".equals(r.q("sort_mode")))
        {
            java.util.Collections.reverse(list);
        }
        JsonArray a = new JsonArray();
        for (JsonObject t : list)
        {
            a.add(taskJson(t));
        }
        return a;
    }

    /** The task with its latest operation embedded. */
    private JsonObject taskJson(JsonObject t)
    {
        JsonObject json = out(t).getAsJsonObject();
        JsonObject op = operationOf(t);
        if (null != op)
        {
            json.add("operation", out(op));
        }
        return json;
    }

    private JsonObject operationOf(JsonObject t)
    {
        JsonObject found = null;
        for (JsonObject op : _s.operations.values())
        {
            if (op.get("task_id").getAsLong() == id(t))
            {
                found = op;
            }
        }
        return found;
    }

    private StubServer.Res task(StubServer.Req r, JsonObject self)
    {
        JsonObject t = r.parts.length > 2 ? _s.tasks.get(parseLong(r.parts[1])) : null;
        if (null == t)
        {
            return fail(404, "not_found");
        }
        JsonObject op = operationOf(t);
        JsonObject ticket = (null == op) ? null : _s.tickets.get(op.get("ticket_id").getAsString());
        String action = r.parts[2];
        switch (action)
        {
            case "start":
            {
                if (t.has("completed_time"))
                {
                    return fail(400, "task_completed");
                }
                if (null != op && !op.get("completed").getAsBoolean())
                {
                    return ok(out(op));
                }
                long duration = null != r.q("duration") ? Long.parseLong(r.q("duration")) : 4L * 3600000L;
                return ok(out(startTask(t, self, duration)));
            }
            case "phase_changed":
            {
                String phase = r.q("phase");
                t.addProperty("$phase", phase);
                if (null != ticket)
                {
                    _s.setProperty(ticket, 0, "phase", new JsonPrimitive(phase));
                }
                return ok(new JsonObject());
            }
            case "update":
            case "update_started":
            {
                JsonArray rows = t.getAsJsonArray("metadata");
                for (JsonElement m : arr(r.obj(), "metadata"))
                {
                    JsonObject row = m.getAsJsonObject();
                    long pid = num(row, "pid", id(_s.org));
                    for (int i = rows.size() - 1; i >= 0; i--)
                    {
                        JsonObject old = rows.get(i).getAsJsonObject();
                        if (num(old, "pid", -1) == pid && str(row, "n").equals(str(old, "n")))
                        {
                            rows.remove(i);
                        }
                    }
                    rows.add(row);
                    if (null != ticket)
                    {
                        _s.setProperty(ticket, pid, str(row, "n"), row.get("v"));
                    }
                }
                return ok(taskJson(t));
            }
            case "destination":
                if (r.is("task", "*", "destination", "arrived"))
                {
                    // A session stop: the task moves to the arrival phase.
                    t.addProperty("arrived_time", now());
                    setPhase(t, ticket, str(obj(obj(_s.org.get("config")).get("phases")), "arrival"));
                    return ok(taskJson(t));
                }
                if (r.is("task", "*", "destination", "left"))
                {
                    // Leaving a session stop ends the task in the final phase.
                    t.addProperty("departed_time", now());
                    setPhase(t, ticket, str(obj(obj(_s.org.get("config")).get("phases")), "final"));
                    if (null != op)
                    {
                        completeOperation(op);
                    }
                    return ok(taskJson(t));
                }
                break;
            default:
                break;
        }
        return fail(404, "not_found");
    }

    private void setPhase(JsonObject t, JsonObject ticket, String phase)
    {
        t.addProperty("$phase", phase);
        if (null != ticket)
        {
            _s.setProperty(ticket, 0, "phase", new JsonPrimitive(phase));
        }
    }

    /** Starts a task: an SDK ticket owned by the agent's SDK user, and a new operation. */
    private JsonObject startTask(JsonObject t, JsonObject self, long duration)
    {
        if (!t.has("agent_id"))
        {
            t.addProperty("agent_id", id(self));
        }
        JsonObject agent = _s.agents.get(t.get("agent_id").getAsLong());
        JsonObject ticket = _s.createTicket(_s.coreUserFor(agent), duration, agent.get("name").getAsString(),
                                 t.has("destination") ? t.getAsJsonObject("destination") : null,
                                 arr(t, "recipients"));
        String initial = str(obj(obj(_s.org.get("config")).get("phases")), "initial");
        String phase = t.has("$phase") ? str(t, "$phase") : initial;
        if (null != phase)
        {
            _s.setProperty(ticket, 0, "phase", new JsonPrimitive(phase));
        }
        for (JsonElement m : arr(t, "metadata"))
        {
            JsonObject row = m.getAsJsonObject();
            _s.setProperty(ticket, num(row, "pid", id(_s.org)), str(row, "n"), row.get("v"));
        }
        JsonObject op = new JsonObject();
        op.addProperty("_id", _s.nextId());
        op.addProperty("task_id", id(t));
        op.addProperty("start_time", now());
        op.addProperty("ticket_id", ticket.get("id").getAsString());
        op.addProperty("invite_code", ticket.get("code").getAsString());
        op.addProperty("invite_url", "https://" + _s.host + "/" + ticket.get("code").getAsString());
        op.addProperty("completed", false);
        _s.operations.put(id(op), op);
        t.addProperty("start_time", now());
        return op;
    }

    private StubServer.Res operation(StubServer.Req r, JsonObject self)
    {
        JsonObject op = r.is("operation", "*", "complete") ? _s.operations.get(parseLong(r.parts[1])) : null;
        if (null == op)
        {
            return fail(404, "not_found");
        }
        completeOperation(op);
        return ok(out(op));
    }

    private void completeOperation(JsonObject op)
    {
        if (op.get("completed").getAsBoolean())
        {
            return;
        }
        long now = now();
        op.addProperty("completed", true);
        op.addProperty("completed_time", now);
        JsonObject t = _s.tasks.get(op.get("task_id").getAsLong());
        if (null != t)
        {
            t.addProperty("completed_time", now);
        }
        JsonObject ticket = _s.tickets.get(op.get("ticket_id").getAsString());
        if (null != ticket)
        {
            _s.endTicket(ticket, true);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Sessions
    //---------------------------------------------------------------------------------------------

    private JsonArray sessionList(StubServer.Req r, JsonObject agent)
    {
        boolean completed = "completed".equals(r.q("state"));
        long from = null != r.q("from_ts") ? Long.parseLong(r.q("from_ts")) : Long.MIN_VALUE;
        JsonArray list = new JsonArray();
        for (JsonObject s : _s.sessions.values())
        {
            boolean done = bool(s, "completed") || bool(s, "cancelled");
            if (num(s, "agent_id", -1) != id(agent) || done != completed)
            {
                continue;
            }
            if (completed && num(s, "completed_time", 0) < from)
            {
                continue;
            }
            list.add(sessionJson(s));
        }
        return list;
    }

    private JsonObject sessionJson(JsonObject s)
    {
        JsonObject json = out(s).getAsJsonObject();
        JsonArray tasks = new JsonArray();
        int rank = 0;
        for (JsonElement id : arr(s, "$tasks"))
        {
            JsonObject t = _s.tasks.get(id.getAsLong());
            if (null != t)
            {
                JsonObject entry = new JsonObject();
                entry.addProperty("rank", rank++);
                entry.add("task", taskJson(t));
                tasks.add(entry);
            }
        }
        json.add("tasks", tasks);
        return json;
    }

    private StubServer.Res session(StubServer.Req r, JsonObject self)
    {
        JsonObject s = r.parts.length > 1 ? _s.sessions.get(parseLong(r.parts[1])) : null;
        if (null == s)
        {
            return fail(404, "not_found");
        }
        if (r.parts.length == 2)
        {
            return ok(sessionJson(s));
        }
        if (r.is("session", "*", "update"))
        {
            JsonArray ids = new JsonArray();
            List<JsonObject> ranked = new ArrayList<>();
            for (JsonElement e : arr(r.obj(), "tasks"))
            {
                ranked.add(e.getAsJsonObject());
            }
            ranked.sort(Comparator.comparingLong(e -> num(e, "rank", 0)));
            for (JsonObject e : ranked)
            {
                ids.add(e.get("task_id"));
            }
            s.add("$tasks", ids);
            return ok(sessionJson(s));
        }
        if (r.is("session", "*", "base_location", "left"))
        {
            // Leaving the base starts the session.
            if (!s.has("start_time"))
            {
                s.addProperty("start_time", now());
                s.addProperty("completed", false);
                // The session's tasks start with it, each with its operation and ticket.
                long duration = num(obj(obj(_s.org.get("config")).get("agent_flow")), "default_duration", 4L * 3600000L);
                for (JsonElement id : arr(s, "$tasks"))
                {
                    JsonObject t = _s.tasks.get(id.getAsLong());
                    if (null != t && !t.has("completed_time") && null == operationOf(t))
                    {
                        startTask(t, self, duration);
                    }
                }
            }
            return ok(sessionJson(s));
        }
        if (r.is("session", "*", "base_location", "arrived"))
        {
            // Coming back to the base ends a started session.
            if (s.has("start_time") && !bool(s, "completed"))
            {
                s.addProperty("completed", true);
                s.addProperty("completed_time", now());
            }
            return ok(sessionJson(s));
        }
        return fail(404, "not_found");
    }

    //---------------------------------------------------------------------------------------------
    // Pickups
    //---------------------------------------------------------------------------------------------

    private StubServer.Res pickupList(StubServer.Req r)
    {
        List<String> phases = null != r.q("phase") ? Arrays.asList(r.q("phase").split(",")) : null;
        long completedFrom = null != r.q("completed_from") ? Long.parseLong(r.q("completed_from")) : Long.MIN_VALUE;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : _s.pickups.values())
        {
            if (null != phases && !phases.contains(str(p, "phase")))
            {
                continue;
            }
            if (p.has("completed_time") && p.get("completed_time").getAsLong() < completedFrom)
            {
                continue;
            }
            list.add(p);
        }
        list.sort(Comparator.comparingLong(p -> num(p, "created_time", 0)));
        if ("desc".equals(r.q("sort_mode")))
        {
            java.util.Collections.reverse(list);
        }
        int start = null != r.q("next_page_token") ? Integer.parseInt(r.q("next_page_token")) : 0;
        int limit = null != r.q("limit") ? Integer.parseInt(r.q("limit")) : 100;
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(list.size(), start + limit); i++)
        {
            page.add(out(list.get(i)));
        }
        JsonObject body = new JsonObject();
        body.add("pickups", page);
        body.addProperty("count", list.size());
        if (start + limit < list.size())
        {
            body.addProperty("next_page_token", Integer.toString(start + limit));
        }
        return ok(body);
    }

    private StubServer.Res pickup(StubServer.Req r, JsonObject self)
    {
        JsonObject p = r.parts.length > 1 ? _s.pickups.get(r.parts[1]) : null;
        if (null == p)
        {
            return fail(404, "not_found");
        }
        JsonObject ticket = _s.tickets.get(str(p, "$ticket"));
        JsonObject phases = obj(obj(_s.org.get("config")).get("phases"));
        String action = r.parts.length > 2 ? r.parts[2] : "";
        JsonObject b = r.obj();
        switch (action)
        {
            case "":
            {
                JsonObject json = out(p).getAsJsonObject();
                if (!"true".equals(r.q("with_items")))
                {
                    json.remove("items");
                }
                return ok(json);
            }
            case "assign":
            {
                long agentId = num(b, "agent_id", -1);
                if (agentId < 0)
                {
                    p.remove("agent_id");
                }
                else if (p.has("agent_id") && p.get("agent_id").getAsLong() != agentId && agentId == id(self))
                {
                    // A claim fails once another agent holds the pickup.
                    return fail(409, "already_assigned");
                }
                else if (!_s.agents.containsKey(agentId))
                {
                    return fail(404, "not_found");
                }
                else
                {
                    p.addProperty("agent_id", agentId);
                }
                return ok(out(p));
            }
            case "complete":
            {
                p.addProperty("completed_time", num(b, "completed_time", now()));
                String phase = null != str(phases, "final") ? str(phases, "final") : "completed";
                setPickupPhase(p, phase, ticket);
                return ok(out(p));
            }
            case "update_phase":
            {
                String phase = str(b, "phase");
                if ("arrived".equals(phase) || phase.equals(str(phases, "arrival")))
                {
                    p.addProperty("arrived_time", now());
                }
                if (phase.equals("completed") || phase.equals("cancelled") || phase.equals(str(phases, "final")))
                {
                    p.addProperty("completed_time", now());
                }
                setPickupPhase(p, phase, ticket);
                return ok(out(p));
            }
            default:
                return fail(404, "not_found");
        }
    }

    private void setPickupPhase(JsonObject p, String phase, JsonObject ticket)
    {
        p.addProperty("phase", phase);
        if (null != ticket)
        {
            _s.setProperty(ticket, 0, "phase", new JsonPrimitive(phase));
        }
    }

    //---------------------------------------------------------------------------------------------
    // Envelope
    //---------------------------------------------------------------------------------------------

    static StubServer.Res ok(JsonElement body)
    {
        JsonObject env = new JsonObject();
        env.addProperty("result", "ok");
        // A copy: later calls of the same batch must not change what this one answered.
        env.add("body", out(body));
        return StubServer.Res.json(200, env);
    }

    static StubServer.Res fail(int code, String error)
    {
        JsonObject env = new JsonObject();
        env.addProperty("result", "failure");
        env.addProperty("error", error);
        return StubServer.Res.json(code, env);
    }

    private static long parseLong(String s)
    {
        try
        {
            return Long.parseLong(s);
        }
        catch (NumberFormatException ex)
        {
            return Long.MIN_VALUE;
        }
    }
}
