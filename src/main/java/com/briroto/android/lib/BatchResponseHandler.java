/*
 * Parses a batch answer as a stream of callbacks, using the depth and the keys last seen to know
 * where it is. Members of "result" and "meta" fill the public batch fields. Each entry object
 * under "response" moves the endpoint index one step, and its "code" and "body" go to the endpoint
 * at that index. startPair hands the body to the endpoint's own handler through the parser, and
 * endPair finishes that hand-off when the body pair closes.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonParser;

/**
 * Streaming handler for the answer to a batch:
 * {"result":"ok","response":[{"code":200,"body":<envelope>},...],"meta":{"time":ms,"error":..,
 * "error_detail":..,"debug_level":..,"file_level":..}}.
 * Entries match the endpoints by position. Each entry's "body" is handed to that endpoint's own
 * handler, pushed so that the body object is its depth 1, and the endpoint is added to results.
 */
class BatchResponseHandler implements GJsonHandler
{
    public BatchResponseHandler(GVector<GApiEndpoint> endpoints, GVector<GApiEndpoint> results, JsonParser parser)
    {
        m_endpoints = endpoints;
        m_results = results;
        m_parser = parser;
    }

    //---------------------------------------------------------------------------------------------
    // GJsonHandler
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean startObject(int depth)
    {
        // Each object in the response array is the entry of the next endpoint.
        if ((3 == depth) && "response".equals(m_topKey))
        {
            // With endpoints [A, B], the first entry object moves m_index from -1 to 0 (A) and the
            // second to 1 (B). A third entry gives 2, which currentEndpoint turns into null, so
            // that entry is ignored.
            ++m_index;
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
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
        m_key = name;
        if (1 == depth)
        {
            // m_topKey remembers which top-level member is open. Depth-2 primitives are read only
            // under "meta", and depth-3 objects count as entries only under "response".
            m_topKey = name;
        }
        else if ((3 == depth) && name.equals("body"))
        {
            GApiEndpoint endpoint = currentEndpoint();
            if (null != endpoint)
            {
                // An endpoint is added to results only when its entry has a body, in the order of
                // the entries.
                m_results.addElement(endpoint);
                m_bodyHandler = endpoint.getHandler(m_parser);
                // Parsing goes on in the endpoint's handler from the body value onward. This
                // handler gets events again at the end of the body pair.
                m_parser.pushHandler(m_bodyHandler, 0);
            }
        }
        return true;
    }

    @Override
    public boolean endPair(int depth)
    {
        // The endpoint's handler has popped itself by now.
        if ((3 == depth) && (m_bodyHandler instanceof JsonResponseHandler))
        {
            ((JsonResponseHandler)m_bodyHandler).syncResult();
        }
        if (3 == depth)
        {
            // Clearing the handler at the end of every entry pair keeps syncResult from running
            // again when the next depth-3 pair, such as a "code", closes.
            m_bodyHandler = null;
        }
        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        if (1 == depth)
        {
            // Only the top-level "result" is kept; any other depth-1 primitive is ignored.
            if (m_key.equals("result"))
            {
                batchResult = value.ownString(true);
            }
        }
        else if ((2 == depth) && "meta".equals(m_topKey))
        {
            if (m_key.equals("time"))
            {
                batchTime = value.getLong();
            }
            else if (m_key.equals("error"))
            {
                batchError = value.ownString(true);
            }
            else if (m_key.equals("error_detail"))
            {
                batchErrorDetail = value.ownString(true);
            }
            else if (m_key.equals("debug_level"))
            {
                debugLevel = value.ownString(true);
            }
            else if (m_key.equals("file_level"))
            {
                fileLevel = value.ownString(true);
            }
        }
        else if ((3 == depth) && m_key.equals("code"))
        {
            // The code goes to the entry opened last, so it reaches the right endpoint whether it
            // comes before or after "body".
            GApiEndpoint endpoint = currentEndpoint();
            if (null != endpoint)
            {
                endpoint.setCode(value.getLong());
            }
        }
        return true;
    }

    @Override
    public boolean error(String message)
    {
        Debug.log(4, "[BatchResponseHandler] " + message);
        // The message is logged at level 4, and true is returned as in every other callback here.
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    //---------------------------------------------------------------------------------------------

    private GApiEndpoint currentEndpoint()
    {
        // Before the first entry m_index is -1, and past the last entry it reaches the endpoint
        // count. Both cases give null, so callers skip early or extra entries.
        if ((m_index < 0) || (m_index >= m_endpoints.size()))
        {
            return null;
        }
        return m_endpoints.elementAt(m_index);
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    public String batchResult;
    public String batchError;
    public String batchErrorDetail;
    public long batchTime;
    public String debugLevel;
    public String fileLevel;

    private GVector<GApiEndpoint> m_endpoints;
    private GVector<GApiEndpoint> m_results;
    private JsonParser m_parser;
    private GJsonHandler m_bodyHandler;
    /**
     * The empty start values let primitive call m_key.equals before any pair has been seen.
     */
    private String m_key = "";
    private String m_topKey = "";
    /**
     * -1 means no entry has started yet; the first depth-3 object under "response" makes it 0.
     */
    private int m_index = -1;
}
