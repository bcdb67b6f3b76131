package com.briroto.harness;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Waits used by the job tests over the plug-in host: results after a mark, and server state that the client changes.
 */
public abstract class EnRouteJobTest extends HostTest
{
    /** Plug-in results print JSON quotes as \" : here ' stands for them. */
    protected static String q(String text)
    {
        return text.replace("'", "\\\"");
    }

    /** The number of results so far; awaitFrom looks only at the results that come after it. */
    protected int mark()
    {
        synchronized (host)
        {
            return host.results.size();
        }
    }

    /** The mark just after a result already seen. */
    protected int markAfter(String resultLine)
    {
        synchronized (host)
        {
            return host.results.indexOf(resultLine) + 1;
        }
    }

    /** Waits for a result to the callback, after the mark, that holds every text given; returns it. */
    protected String awaitFrom(int mark, String callbackId, double seconds, String... contains) throws InterruptedException
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do
        {
            synchronized (host)
            {
                for (String line : host.results.subList(mark, host.results.size()))
                {
                    if (line.startsWith("result " + callbackId + " ") && containsAll(line, contains))
                    {
                        return line;
                    }
                }
            }
            host.waitSeconds(0.05);
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("no result to " + callbackId + " with " + String.join(" ", contains));
    }

    /** Whether a result to the callback, after the mark, holds the text. */
    protected boolean seen(int mark, String callbackId, String contains)
    {
        synchronized (host)
        {
            for (String line : host.results.subList(mark, host.results.size()))
            {
                if (line.startsWith("result " + callbackId + " ") && line.contains(contains))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits, while the looper runs, until the check on the server state holds. */
    protected void waitFor(String what, double seconds, BooleanSupplier check) throws InterruptedException
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do
        {
            synchronized (server.state)
            {
                if (check.getAsBoolean())
                {
                    return;
                }
            }
            host.waitSeconds(0.05);
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("server state never showed " + what);
    }

    /** The JSON text a result carries (the quoted message after the status), parsed. */
    protected static JSONObject body(String resultLine) throws JSONException
    {
        String literal = resultLine.substring(resultLine.indexOf('"'));
        return new JSONObject((String) new JSONTokener(literal).nextValue());
    }

    /** Waits for the session's active task to become the given task (event 0x20 of the sessions listener). */
    protected void awaitActiveTask(int mark, String listener, long taskId) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            String line = awaitFrom(mark, listener, 20, q("{'events':32,'listener':4,"));
            mark = markAfter(line);
            if (body(line).getJSONObject("param2").getLong("id") == taskId)
            {
                return;
            }
        }
        throw new AssertionError("task " + taskId + " never became active");
    }

    /** Runs a sync action (a bridge call answered with JSON) until its answer passes the check; returns that answer. */
    protected JSONObject syncUntil(String line, double seconds, Predicate<JSONObject> check) throws Exception
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        JSONObject answer;
        do
        {
            answer = body(host.await(call(line), "OK", 5));
            if (check.test(answer))
            {
                return answer;
            }
            host.waitSeconds(0.1);
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError(line + " never passed the check: " + answer);
    }

    /** Logs the agent in and waits for its first task list; returns the listener's callback id. */
    protected String loginWithTasks(String user, String password) throws Exception
    {
        String listener = login(user, password);
        awaitFrom(0, listener, 20, q("{'events':1,'listener':2}"));
        return listener;
    }

    private static boolean containsAll(String line, String... texts)
    {
        for (String text : texts)
        {
            if (!line.contains(text))
            {
                return false;
            }
        }
        return true;
    }
}
