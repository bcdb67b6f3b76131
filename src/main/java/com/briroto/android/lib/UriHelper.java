package com.briroto.android.lib;

import java.net.URI;

/**
 * Splits a URL into the parts GUri offers. A URL that does not parse yields null.
 */
class UriHelper
{
    public static GUri parse(String url)
    {
        if (null == url)
        {
            return null;
        }
        try
        {
            return new ParsedUri(url, new URI(url));
        }
        catch (Exception ex)
        {
            Debug.log(4, "[UriHelper.parse] invalid url: " + url);
            return null;
        }
    }

    /**
     * toString() gives back the URL as it was parsed.
     */
    private static class ParsedUri implements GUri
    {
        public ParsedUri(String url, URI uri)
        {
            m_url = url;
            m_uri = uri;
        }

        @Override
        public String getScheme()
        {
            return m_uri.getScheme();
        }

        @Override
        public String getHost()
        {
            return m_uri.getHost();
        }

        /**
         * Null when the URL names no port.
         */
        @Override
        public String getPort()
        {
            int port = m_uri.getPort();
            return (port < 0) ? null : Integer.toString(port);
        }

        @Override
        public String getPath()
        {
            return m_uri.getRawPath();
        }

        /**
         * Null when the URL has no query.
         */
        @Override
        public String getQuery()
        {
            return m_uri.getRawQuery();
        }

        @Override
        public String toString()
        {
            return m_url;
        }

        private String m_url;
        private URI m_uri;
    }
}
