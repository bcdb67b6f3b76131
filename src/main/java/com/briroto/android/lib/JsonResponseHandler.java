package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Streaming handler for one endpoint's answer envelope:
 * {"result":"ok|failure|retry|rate_limited","response":...,"meta":{"time":ms,"error":..,"error_detail":..}}.
 * The envelope object is depth 1, so "result" arrives at depth 1 and the meta fields at depth 2.
 * The handler pops itself off the stack when the envelope closes. Subclasses override the events
 * they need; the base keeps the current key, reads the envelope fields and can keep the "response"
 * and "meta" values as primitives.
 */
class JsonResponseHandler implements GJsonHandler
{
    public JsonResponseHandler()
    {
    }

    /**
     * @param keepResponse keep the "response" value for getResponse()
     * @param keepMeta     keep the "meta" value for getExtra()
     */
    protected JsonResponseHandler(boolean keepResponse, boolean keepMeta)
    {
        m_keepResponse = keepResponse;
        m_keepMeta = keepMeta;
    }

    //---------------------------------------------------------------------------------------------
    // Results
    //---------------------------------------------------------------------------------------------

    /**
     * The "response" value, when kept.
     */
    public GPrimitive getResponse()
    {
        return (null != m_responseBuilder) ? m_responseBuilder.getResult() : null;
    }

    /**
     * The "meta" value, when kept.
     */
    public GPrimitive getExtra()
    {
        return (null != m_metaBuilder) ? m_metaBuilder.getResult() : null;
    }

    /**
     * Subclasses store the result string and the server time under different names. Called once
     * the envelope has been parsed, this copies whichever was set to the others, so every reader
     * sees the same values.
     */
    public void syncResult()
    {
        String value = firstSet(body, firstSet(status, firstSet(result, resultCode)));
        body = status = result = resultCode = value;

        long ts = (0 != time) ? time : serverTime;
        time = serverTime = ts;
    }

    //---------------------------------------------------------------------------------------------
    // GJsonHandler
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean startObject(int depth)
    {
        return true;
    }

    /**
     * The end of the envelope hands parsing back to the handler below.
     */
    @Override
    public boolean endObject(int depth)
    {
        if (1 == depth)
        {
            syncStack();
            stack.popHandler();
        }
        return true;
    }

    @Override
    public boolean startArray(int depth)
    {
        return true;
    }

    @Override
    public boolean endArray(int depth)
    {
        return true;
    }

    @Override
    public boolean startPair(int depth, String name)
    {
        key = _currentKey = name;
        syncStack();

        // A kept value is built by a tree builder, which pops itself once the value is complete.
        if (1 == depth)
        {
            m_envelopeKey = name;
            if (m_keepResponse && name.equals("response"))
            {
                m_responseBuilder = new JsonSerializer.TreeBuilder(stack, 2);
                stack.pushHandler(m_responseBuilder);
            }
            else if (m_keepMeta && name.equals("meta"))
            {
                m_metaBuilder = new JsonSerializer.TreeBuilder(stack, 2);
                stack.pushHandler(m_metaBuilder);
            }
        }
        return true;
    }

    /**
     * A kept "meta" object still supplies the envelope's time and error fields.
     */
    @Override
    public boolean endPair(int depth)
    {
        if ((1 == depth) && (null != m_metaBuilder) && key.equals("meta"))
        {
            GPrimitive meta = m_metaBuilder.getResult();
            if ((null != meta) && meta.isObject())
            {
                if (meta.hasKey(Helpers.staticString("time")))
                {
                    time = meta.getLong(Helpers.staticString("time"));
                }
                if (meta.hasKey(Helpers.staticString("error")))
                {
                    error = meta.getString(Helpers.staticString("error"));
                }
                if (meta.hasKey(Helpers.staticString("error_detail")))
                {
                    errorDetail = meta.getString(Helpers.staticString("error_detail"));
                }
            }
        }
        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        if (1 == depth)
        {
            if (key.equals("result"))
            {
                body = status = result = resultCode = value.ownString(true);
            }
        }
        else if ((2 == depth) && m_envelopeKey.equals("meta"))
        {
            if (key.equals("time"))
            {
                time = value.getLong();
            }
            else if (key.equals("error"))
            {
                error = value.ownString(true);
            }
            else if (key.equals("error_detail"))
            {
                errorDetail = value.ownString(true);
            }
        }
        return true;
    }

    @Override
    public boolean error(String message)
    {
        Debug.log(4, Helpers.staticString("[JsonResponseHandler] ") + Helpers.safeStr(message));
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    //---------------------------------------------------------------------------------------------

    /**
     * The handler stack is known to subclasses under several names; whichever one was set is
     * copied to the others.
     */
    private void syncStack()
    {
        GJsonHandlerStack current = (null != stack) ? stack : (null != parser) ? parser : (null != handlerStack) ? handlerStack : _handlerStack;
        stack = parser = handlerStack = _handlerStack = current;
    }

    private static String firstSet(String first, String second)
    {
        return Helpers.isEmpty(first) ? second : first;
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    /** Key of the pair being parsed. */
    public String key = "";
    public String _currentKey = "";

    /** The parser's handler stack. */
    public GJsonHandlerStack stack;
    public GJsonHandlerStack parser;
    public GJsonHandlerStack handlerStack;
    public GJsonHandlerStack _handlerStack;

    /** The envelope's "result". */
    public String body = "";
    public String status = "";
    public String result = "";
    public String resultCode = "";

    public String error = "";
    public String errorDetail = "";

    /** The envelope's server time in ms. */
    public long time = 0;
    public long serverTime = 0;

    private boolean m_keepResponse = false;
    private boolean m_keepMeta = false;
    private String m_envelopeKey = "";
    private JsonSerializer.TreeBuilder m_responseBuilder;
    private JsonSerializer.TreeBuilder m_metaBuilder;
}
