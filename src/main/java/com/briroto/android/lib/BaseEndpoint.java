/*
 * Supplies shared defaults for API endpoints: a GET with no body, a retry interval of 1000, retry
 * always allowed and no merging with other endpoints. Subclasses set result to their own
 * JsonResponseHandler and write their path through url. The JSON parser gets that handler through
 * getHandler, which also hands it the parser's handler stack. The getters then read the parsed
 * body, time, error and detail back from it. appendUrl joins the https prefix, the base host, the
 * endpoint path and an optional debug query flag.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;

abstract class BaseEndpoint
        implements GApiEndpoint
{
    /*package*/ BaseEndpoint()
    {
    }

    public static String buildUrl(String baseUrl,
                                  GApiEndpoint endpoint)
    {
        // Build up url.
        StringBuilder builder = new StringBuilder(256);
        // The return value from appendUrl tells whether a query string was started; it is dropped
        // here because nothing more is appended.
        appendUrl(builder, baseUrl, endpoint);
        return builder.toString();
    }

    //---------------------------------------------------------------------------------------------
    // GApiEndpoint Interface
    //---------------------------------------------------------------------------------------------

    @Override
    public long getCode()
    {
        return m_code;
    }

    @Override
    public String getError()
    {
        return result.error;
    }

    @Override
    public String getErrorDetail()
    {
        return result.errorDetail;
    }

    @Override
    public GJsonHandler getHandler(GJsonHandlerStack stack)
    {
        // The handler keeps the stack so it can pop itself when its object ends, as
        // PairingConfirm's handler does.
        result.stack = stack;
        return result;
    }

    @Override
    public String getResult()
    {
        return result.body;
    }

    @Override
    public long getTime()
    {
        return result.time;
    }

    @Override
    public int getInitialRetryInterval()
    {
        return 1000;
    }

    @Override
    public int methodType()
    {
        return TYPE_GET;
    }

    @Override
    public String post()
    {
        return null;
    }

    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        return 0;
    }

    @Override
    public boolean shouldRetry(boolean usedCache,
                               int status)
    {
        // Retry by default.
        return true;
    }

    @Override
    public void setCode(long code)
    {
        m_code = code;
    }

    @Override
    public boolean userAgent()
    {
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    //---------------------------------------------------------------------------------------------

    public static boolean appendUrl(StringBuilder builder,
                                    String baseUrl,
                                    GApiEndpoint endpoint)
    {
        // With a null baseUrl only the endpoint path is written, which gives a relative url.
        if (null != baseUrl)
        {
            builder.append(StaticConfig.HTTPS());
            builder.append(baseUrl);
        }
        // Each endpoint's url writes its path and returns true once it has written a '?', so the
        // next parameter must start with '&'. For example, CardActivityPost returns true after
        // "?activity=true", while GroupPasswordPost returns false.
        boolean first = endpoint.url(builder);
        // At debug level 2 or below, warnings=true is added. A query string then certainly exists,
        // so first is forced to true for callers that append more parameters.
        if (Debug.getLevel() <= 2)
        {
            builder.append(first ? '&' : '?');
            builder.append("warnings=true");

            first = true;
        }

        return first;
    }

    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    public              JsonResponseHandler  result;

    /**
     * Set through setCode and returned unchanged by getCode; nothing here reads it otherwise.
     */
    public              long                m_code;

    /**
     * Values returned by methodType; subclasses that post a body return TYPE_POST.
     */
    public static final int             TYPE_GET                = 0;
    public static final int             TYPE_HEAD               = 1;
    public static final int             TYPE_POST               = 2;
    public static final int             TYPE_PUT                = 3;
    public static final int             TYPE_DELETE             = 4;

    public static final int             NULL_MARKER_LARGE       = 1000000;
    public static final int             MAX_WARNINGS            = 100;
    /**
     * Number of numeric fields in each location entry that TicketLocationPost encodes.
     */
    public static final int             MAX_FIELDS              = 8;
    /**
     * Marks an absent location field in TicketLocationPost, which writes it as null and leaves it
     * out of delta encoding.
     */
    public static final int             NULL_SENTINEL           = 268435455;
}
