package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/**
 * Loads images over http and https for the content resolver, and holds the request and decoding
 * steps that image downloads share.
 */
class HttpImageHelpers implements GContentProvider
{
    public HttpImageHelpers(GHandler handler)
    {
        m_handler = handler;
    }

    /**
     * Sets up an image request: a GET of the URL, or a form POST when there is post data.
     */
    public static void prepareConnection(GHttpConnection httpConnection, String url, String cacheKey, String postData)
    {
        httpConnection.setUrl(url);
        httpConnection.setFollowRedirects(true);
        if (Helpers.isEmpty(postData))
        {
            httpConnection.setRequestMethod(1);
        }
        else
        {
            httpConnection.setRequestMethod(2);
            httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/x-www-form-urlencoded"));
            httpConnection.setRequestData(postData);
        }
    }

    /**
     * Turns the bytes of an answer into a drawable. The bytes stay with the drawable, so it can be
     * written to the cache as it is.
     */
    public static GDrawablePrivate decodeDrawable(GHttpConnection httpConnection)
    {
        byte[] bytes = httpConnection.getResponseData();
        if ((null == bytes) || (0 == bytes.length))
        {
            return null;
        }

        GDrawablePrivate drawable = (GDrawablePrivate)CoreFactory.createDrawable();
        drawable.setBuffer(bytes, bytes.length, true);
        drawable.decompress(false);
        return drawable;
    }

    //---------------------------------------------------------------------------------------------
    // GContentProvider
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean isMatches(GUri uri)
    {
        String scheme = uri.getScheme();
        return (null != scheme) && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    /**
     * Downloads the image right away, on the calling thread; null when it cannot be had.
     */
    @Override
    public GCommon load(GUri uri)
    {
        GHttpConnection connection = HalFactory.createHttpConnection();
        try
        {
            prepareConnection(connection, uri.toString(), null, null);
            connection.establish();
            if (200 != connection.getResponseCode())
            {
                return null;
            }
            return decodeDrawable(connection);
        }
        catch (Exception ex)
        {
            Debug.ex(ex, false);
            return null;
        }
        finally
        {
            connection.close();
        }
    }

    @Override
    public void stop()
    {
        m_handler = null;
    }

    private GHandler m_handler;
}
