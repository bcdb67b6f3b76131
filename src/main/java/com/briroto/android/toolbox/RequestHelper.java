package com.briroto.android.toolbox;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GCommon;

/**
 * Allows the Initiate/Send and Receive/Accept cases to be handled with only two single calls.
 */
public class RequestHelper implements GEventListener
{
    /**
     * Callbacks come from eventsOccurred while the helper is attached.
     */
    public interface GRequestListener extends GCommon
    {
        /**
         * Request was successfully parsed and it is ready to be sent.
         *
         * @param url The URL of the request to send
         * @param context The context provided with the original request
         */
        void requestIsReadyToBeSent( String url, Object context );

        /**
         * Client has received a request.
         *
         * @param user The requesting user information
         * @param ticket Reference to ticket request in invite
         * @param invite Handle to the request invite
         */
        void requestIsReceived( GUser user, GTicket ticket, GInvite invite );
    }

    /**
     * Used to initialize the request manager.
     */
    public void initialize( GBriroto briroto, GRequestListener listener )
    {
        // Only the first valid call takes effect; it registers for instance events, which detach
        // undoes.
        if ( (_briroto == null) && (briroto != null) && (listener != null) )
        {
            _briroto = briroto;
            _listener = listener;
            _briroto.addListener( this );
        }
    }

    /**
     * Used to unhook from the request manager.
     */
    public void detach()
    {
        if ( _briroto == null )
        {
            return;
        }

        _briroto.removeListener( this );
        _briroto = null;
        _listener = null;
    }

    /**
     * Sends a request.
     *
     * @param code   The code or phone number to send the request to.
     * @param duration The desired duration of the requested ticket.
     * @param context Optional application object returned when the request is ready to be sent.
     */
    public void sendRequest( String code, int duration, Object context )
    {
        // Requests made before initialize or after detach are dropped.
        if ( _briroto == null )
        {
            return;
        }

        // Prepare an invite to be included on the request itself
        GInvite invite = BrirotoFactory.createInvite( 3, null, code );

        // Wrap the invite into a request ticket
        GTicket ticket = BrirotoFactory.createTicket( duration, null, null );
        ticket.addInvite( invite );

        // Save context from application if provided
        if ( context != null )
        {
            // Stored under REQUEST_OBJECT_TAG; handleOutgoingRequest reads with the same tag and
            // passes on whatever getContext returns.
            ticket.associateContext( REQUEST_OBJECT_TAG, context );
        }

        // Wrap the request ticket into a request invite
        GInvite request = BrirotoFactory.createInvite( 6, null, null );
        // Three layers: the code's invite sits in the request ticket, that ticket in a request
        // invite, and that invite in the outer ticket actually sent, with duration 0.
        request.setRequestTicket( ticket );

        // Wrap the request invite into the ticket to send
        GTicket final_ticket = BrirotoFactory.createTicket( 0, null, null );
        final_ticket.addInvite( request );
        if ( context != null )
        {
            final_ticket.associateContext( REQUEST_OBJECT_TAG, context );
        }
        // Events of the outer ticket drive handleOutgoingRequest.
        final_ticket.addListener( this );

        // Send the request
        _briroto.requestTicket( final_ticket );
    }

    /*
     * GEventListener
     */
    @Override
    public void eventsOccurred( GBriroto sender, int type, int code, Object info )
    {
        // The two bits are tested separately; if both arrive together, the request is handled
        // before detaching.
        if ( 1 == type )
        {
            // Incoming request ticket
            if ( 0 != (0x200000 & code) )
            {
                // Wrap user object
                final GUserTicket user = (GUserTicket)info;

                // Process incoming request
                handleIncomingRequest( user );
            }

            // Are we being detached?
            if ( 0 != (0x80 & code) )
            {
                // Detach from manager
                detach();
            }
        }

        if ( 4 == type )
        {
            if ( 0 != (0x20000 & code) )
            {
                // Wrap ticket object
                final GTicket ticket = (GTicket)info;

                // Process outgoing request
                handleOutgoingRequest( ticket );
            }
        }
    }

    /**
     * Processes an incoming request.
     *
     * @param user User ticket information from the request
     */
    private void handleIncomingRequest( GUserTicket user )
    {
        // Ticket not ready yet?
        GTicket parent = user.getTicket();
        // A user ticket with no ticket yet is ignored and no callback is made.
        if ( parent == null )
        {
            return;
        }

        // Remove any existing invites
        while ( parent.getInvites().length() > 0 )
        {
            // Always deletes index 0 and re-reads the list, since each delete shrinks it; the loop
            // ends with no invites left. The client is then given user.getInvite(), not the invite
            // added below.
            parent.deleteInvite( parent.getInvites().at( 0 ) );
        }

        // Create a new invite which will indicate this is the desired request
        GInvite invite = BrirotoFactory.createInvite( 6, null, null );

        // Attach it to the request
        parent.addInvite( invite );

        // Notify the client about the request
        _listener.requestIsReceived( user.getUser(), parent, user.getInvite() );
    }

    /**
     * Processes an outgoing request, after it has been sent.
     *
     * @param ticket The ticket for the original request
     */
    private void handleOutgoingRequest( GTicket ticket )
    {
        // Simply extract a valid ticket URL, nothing more
        if ( ticket.getInvites().length() > 0 )
        {
            // Extract invite from vector
            GInvite parent = ticket.getInvites().at( 0 );
            // Only the first invite is inspected; until it reaches state 3 with a URL, events are
            // ignored and the callback waits for a later one.
            if ( 3 != parent.getState() )
            {
                // Invite is not ready yet
                return;
            }

            // Get URL of request ticket
            String url = parent.getUrl();
            if ( url == null )
            {
                // Has an issue with the ticket
                return;
            }

            // Retrieve context if any was provided.
            Object context = ticket.getContext( REQUEST_OBJECT_TAG );

            // Need to deliver the ticket somehow someway
            if ( _listener == null )
            {
                return;
            }
            _listener.requestIsReadyToBeSent( url, context );
        }
    }

    /**
     * Shared key linking associateContext in sendRequest with getContext in handleOutgoingRequest.
     */
    private static final int REQUEST_OBJECT_TAG = 1;

    /// Reference to the Briroto instance
    private GBriroto _briroto;

    /// Callback used when request information is available.
    private GRequestListener _listener;
}
