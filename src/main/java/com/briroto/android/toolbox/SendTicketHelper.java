package com.briroto.android.toolbox;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Starts a location refresh and sends the ticket when an instance event arrives; reports failure
 * if the timeout fires first or the ticket fails.
 */
public class SendTicketHelper implements GEventListener
{
    /**
     * Used to get notifications when a ticket invite has completed.
     */
    public interface GListener extends GCommon
    {
        /**
         * Indicates location was not acquired in time.
         */
        void locationFailed();

        /**
         * Called when the specified invite is ready to be delivered.
         */
        void inviteReady( GInvite invite );

        /**
         * Called when an invite has failed.
         */
        void inviteFailed();
    }

    public static void send( GBriroto briroto, GListener listener, GTicket ticket, long time )
    {
        // The instance is not stored; it stays reachable through the listeners and the timeout its
        // constructor registers.
        new SendTicketHelper( briroto, listener, ticket, time );
    }

    /*
     * GEventListener
     */
    @Override
    public void eventsOccurred( GBriroto sender, int type, int code, Object info )
    {
        // Any event of this type ends the wait, whatever its code; if the timeout already fired,
        // sendTicket finds no ticket and does nothing.
        if ( 1 == type )
        {
            // Stop listening to Briroto events
            _briroto.removeListener( this );

            // Cleanup location timeout if active
            cleanupLocationTimeout();

            // Send ticket
            sendTicket();
        }
        else if ( 4 == type )
        {
            // The three checks are independent; repeated cleanupAll calls are harmless because
            // each step checks for null first.
            if ( 0 != (0x1000 & code) )
            {
                cleanupAll();
                GTicket ticket = (GTicket)info;
                GArray<GInvite> invites = ticket.getInvites();
                // A ticket without an invite list reports nothing.
                int size = (invites == null) ? 0 : invites.length();

                for ( int ii = 0; ii < size; ++ii )
                {
                    // Ask client to deliver to recipient.
                    GInvite invite = ticket.getInvites().at( ii );
                    _listener.inviteReady( invite );
                }
            }

            // 0x180000 matches either of the bits 0x80000 and 0x100000.
            if ( 0 != (0x180000 & code) )
            {
                cleanupAll();

                // Failed due to an issue in the invite
                _listener.inviteFailed();
            }

            if ( 0 != (0x10000 & code) )
            {
                cleanupAll();
                GTicket ticket = (GTicket)info;
                ticket.modify( 0, null, null );
                _listener.inviteFailed();
            }
        }
    }

    /**
     * Private constructor.
     */
    private SendTicketHelper( GBriroto briroto, GListener listener, GTicket ticket, long time )
    {
        // Wrap references for later
        _briroto = briroto;
        _listener = listener;
        _ticket = ticket;

        // Listen for potential errors in ticket
        _ticket.addListener( this );

        // Listen for Briroto events
        _briroto.addListener( this );

        // Force refresh of location so we don't try to send a stale ticket
        _locationManager = _briroto.getLocationManager();
        _locationManager.startLocation();

        // Create the timeout
        _locationTimeout = new LocationTimeout( this );
        // Posted last, after both listeners and location are started; time goes to postDelayed
        // unchanged.
        _briroto.getHandler().postDelayed( _locationTimeout, time );
    }

    /**
     * Private method to send the ticket after location has been refreshed.
     */
    private void sendTicket()
    {
        // Missing an outstanding ticket?
        if ( _ticket == null )
        {
            // Invite was invalidated by location failure
            return;
        }

        // Send out the ticket
        _briroto.sendTicket( _ticket );
    }

    /**
     * Private method to cleanup any resources associated with the location timeout.
     */
    private void cleanupLocationTimeout()
    {
        // Cleanup location timeout if active
        if ( _locationTimeout != null )
        {
            _briroto.getHandler().cancel( _locationTimeout );
        }
        // Nulled on every path so a second cleanup does not cancel again.
        _locationTimeout = null;
    }

    /**
     * Private method to cleanup everything.
     */
    private void cleanupAll()
    {
        // Cleanup location monitor
        if ( _locationManager != null )
        {
            // Pairs with startLocation in the constructor.
            _locationManager.stopLocation( false );
        }
        _locationManager = null;

        // Cleanup any ticket listeners
        if ( _ticket != null )
        {
            _ticket.removeListener( this );
        }
        _ticket = null;

        // Cleanup location timeout
        cleanupLocationTimeout();
    }

    /**
     * Private method that is invoked when the location timeout fires.
     */
    private void timeoutLocation()
    {
        // Timed out. Mark as complete.
        _locationTimeout = null;

        // Stop listening to Briroto events
        _briroto.removeListener( this );

        // Report failure
        cleanupAll();
        // _locationTimeout was nulled first, so cleanupAll did not cancel the runnable now
        // running.
        _listener.locationFailed();
    }

    /**
     *  Interface used for notifications
     */
    private GListener _listener;

    /**
     *  Reference to the Briroto instance
     */
    private GBriroto _briroto;

    /**
     *  Reference to the location monitor
     */
    private GLocationManager _locationManager;

    /**
     *  Reference to the original ticket
     */
    private GTicket _ticket;

    /**
     *  Reference to the location timeout
     */
    private Runnable _locationTimeout;

    private class LocationTimeout implements Runnable
    {
        public LocationTimeout( SendTicketHelper helper )
        {
            _helper = helper;
        }

        @Override
        public void run()
        {
            _helper.timeoutLocation();
        }

        private SendTicketHelper _helper;
    }
}
