package com.briroto.android.toolbox;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * Delivers the access token at once if present, otherwise through a monitor that waits for it.
 */
public class TokenHelper
{
    public interface GTokenListener extends GCommon
    {
        void tokenAcquired( String token );
        void failedToAcquireToken();
    }

    /**
     * Gets a token and passes it to the listener.
     */
    public static boolean acquireToken( GBriroto briroto, GTokenListener listener )
    {
        // Must have live Briroto instance and listener
        if ( (briroto == null) || (briroto.isStarted() == false) || (listener == null) )
        {
            // Request is not valid
            return false;
        }

        // Try to get access token
        String token = briroto.getAccessToken();
        // true means the request was accepted, not that a token exists; with none yet, the result
        // arrives later through the listener.
        if ( token == null )
        {
            // Register to be notified of when token is
            // set, or when an error occurs fetching it
            TokenMonitor monitor = new TokenMonitor( listener );
            // The monitor is held only by the instance's listener list.
            briroto.addListener( monitor );
        }
        else
        {
            // Pass to client
            listener.tokenAcquired( token );
        }

        // Success
        return true;
    }

    private static class TokenMonitor implements GEventListener
    {
        public TokenMonitor( GTokenListener listener )
        {
            _tokenListener = listener;
        }

        /**
         * @see com.briroto.android.api.GEventListener#eventsOccurred(com.briroto.android.api.GBriroto, int, int, Object)
         */
        @Override
        public void eventsOccurred( GBriroto sender, int type, int code, Object info )
        {
            // Watch for callbacks
            if ( 1 == type )
            {
                // 0x4 is tested first, so a code also carrying 0x80 counts as success. The monitor
                // removes itself after success or failure.
                if ( 0 != (0x4 & code) )
                {
                    // Retrieve token!
                    String token = sender.getAccessToken();
                    _tokenListener.tokenAcquired( token );
                    sender.removeListener( this );
                }
                else if ( 0 != (0x80 & code) )
                {
                    // Token was not retrieved
                    _tokenListener.failedToAcquireToken();
                    sender.removeListener( this );
                }
            }
        }

        private GTokenListener _tokenListener;
    }
}
