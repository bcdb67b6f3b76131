package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Sends the whole favorites payload with the client's version. On a version mismatch it queues a
 * FavoritesVersionRequest.
 */
class UpdateFavoritesEndpoint extends BaseEndpoint
{
    public UpdateFavoritesEndpoint(GBrirotoPrivate briroto, GPrimitive data, String version, long time)
    {
        //  Save off dependencies.
        m_briroto = briroto;
        m_favoritesData = data;
        m_version = version;
        m_timestamp = time;

        //  Create a new response handler.
        m_response = new UpdateFavoritesResponse();
        // result must reference the same handler as m_response, since process() reads m_response.
        result = m_response;
    }

    //  GApiEndpoint
    @Override
    public void cancel()
    {
        //  Reset the response handler.
        m_response = new UpdateFavoritesResponse();
        // Both references are replaced together, so any partly parsed response is discarded.
        result = m_response;
    }

    @Override
    public String post()
    {
        //  Post the favorites payload directly to the server.
        return JsonSerializer.toString(m_favoritesData);
    }

    @Override
    public boolean process()
    {
        //  If successful...
        if (m_response.resultCode.equals("ok"))
        {
            //  Apply updates and set the 'current' tracking version to the
            //  one agreed upon at the server.
            GFavoritesManagerPrivate mgr = m_briroto.getFavoritesManager();
            // The server's version, not m_version, becomes the stored one.
            mgr.updateFavorites(m_favoritesData, m_response.serverVersion, m_timestamp);

            return true;
        }

        //  If there was a failure...
        if (m_response.resultCode.equals("failure"))
        {
            //  If it was caused by mismatched versions...
            if (m_response.error.equals(c_errorVersionMismatch))
            {
                //  Fetch new versions from the server.
                m_briroto.getServerPost().invokeEndpoint(new FavoritesVersionRequest(m_briroto), true);
            }

            // False means the update was not applied. The version request is queued with
            // startUpload true, so it goes out soon.
            return false;
        }

        //  Ignore everything else for now.
        return true;
    }

    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        //  Only care about other favorites update endpoints.
        if (!(endpoint instanceof UpdateFavoritesEndpoint))
        {
            return 0;
        }

        //  Always replace the earlier update; payloads are not merged.
        return 2;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        //  Url will be different based on the server version.
        builder.append("users/self/favorites/update");
        // Without a version, false is returned and no query string is added.
        if (null != m_version)
        {
            builder.append("?version=");
            builder.append(m_version);
            return true;
        }

        //  Error state. Unknown version.
        return false;
    }

    //
    //  Local members
    //
    private GBrirotoPrivate m_briroto;
    private UpdateFavoritesResponse m_response;
    private GPrimitive m_favoritesData;
    private String m_version;
    private long m_timestamp;

    //
    //  Local classes
    //
    private static class UpdateFavoritesResponse extends JsonResponseHandler
    {
        @Override
        public boolean primitive(int type, GJsonPrimitive primitive)
        {
            //  If we're at the top of the response...
            if (type == 1)
            {
                //  If it's the 'result' property...
                if (key.equals("result"))
                {
                    //  Save off the result string.
                    resultCode = primitive.ownString(true);
                }
            }

            //  If we're in the first level of the object...
            else if (type == 2)
            {
                //  If it's the server version...
                if (key.equals("version"))
                {
                    //  Save off the version.
                    serverVersion = primitive.ownString(true);
                }

                //  If it's the server time...
                else if (key.equals("time"))
                {
                    //  Save off the time.
                    serverTime = primitive.getLong();
                }

                //  If it's the error...
                else if (key.equals("error"))
                {
                    //  Save off the error.
                    error = primitive.ownString(true);
                }

                //  If it's the error detail...
                else if (key.equals("error_detail"))
                {
                    //  Save off the error detail.
                    errorDetail = primitive.ownString(true);
                }
            }

            return true;
        }

        @Override
        public boolean endObject(int type)
        {
            //	If we are at end of the base object, remove current handler
            if (type == 1)
            {
                // Popping at the end of the top-level object hands parsing back to the previous
                // handler.
                handlerStack.popHandler();
            }

            return true;
        }

        //  Local members
        public String serverVersion;
    }

    //
    //  Constants
    //
    private static final String c_errorVersionMismatch = "version_mismatch";
}
