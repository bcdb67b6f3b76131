package com.briroto.android.toolbox;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

/**
 * Joins or creates a group in three phases: a ticket carrying a public invite named after the
 * group, a lookup of the group, then delivery of queued invites. Invites added before the group is
 * known wait in _invites until phase 3.
 */
public class GroupCreator implements GEventListener
{
    /**
     * Used to get notifications when a group invite has completed.
     */
    public interface GGroupListener extends GCommon
    {
        /**
         * Indicates group sharing is ready to begin, or has failed.
         */
        void sharingStatus( boolean active );

        /**
         * Called when the specified invite is ready to be delivered.
         */
        void deliverInvite( GGroup group, GInvite invite );

        /**
         * Called when the specified invite has completed.
         */
        void inviteCompleted( GInvite invite, boolean success );
    }

    /**
     * Used to initialize the group helper.
     * <p>
     * IMPORTANT: Only initialize if not currently busy (no operations in progress)
     */
    public void initialize( GBriroto briroto, GroupCreator.GGroupListener listener )
    {
        // Ignored unless not yet initialized and given a started instance and a listener; a second
        // call before detach changes nothing.
        if ( (_briroto == null) && (briroto != null) && (listener != null) && (briroto.isStarted()) )
        {
            // Save settings for later
            _briroto = briroto;
            _listener = listener;

            // Initialize all members
            _invites = CoreFactory.createVector();
            // Both lists exist only between initialize and detach; invite() appends to _invites
            // while no group is known.
            _notifications = CoreFactory.createVector();
        }
    }

    /**
     * Used to unhook from the group helper.
     * <p>
     * IMPORTANT: Always detach from a helper when no longer interested in its services.
     * This is to prevent any attempt to callback after the helper's parent is destroyed.
     */
    public void detach()
    {
        // Has the helper not started?
        if ( _briroto == null )
        {
            // Do nothing
            return;
        }

        // Null values so no new information makes its way in
        _briroto = null;
        // Clearing _name lets createGroup run again after a later initialize.
        _listener = null;
        _name = null;
        _invites = null;
        _notifications = null;

        // Detach from ticket, if any
        if ( _ticket != null )
        {
            // Detach from ticket
            _ticket.removeListener( this );
            _ticket = null;
        }

        // Detach from group, if any
        if ( _group != null )
        {
            // Detach from group
            _group.removeListener( this );
            _group = null;
        }
    }

    /**
     * Creates the specified group for the given type.
     */
    public boolean createGroup( String name, int type )
    {
        // Must have a live Briroto and must not be already busy.
        if ( (_briroto == null) || (_briroto.isStarted() == false) || (_name != null) )
        {
            // Request is not valid
            return false;
        }

        // Remember the name
        _name = name;

        // Validate group information
        if ( _briroto.getGroupManager().isValidGroup( name ) == false )
        {
            // Group info is bad
            return false;
        }

        // Send a ticket to begin the phase 1 process
        _ticket = sendTicket( name, type );
        // _name stays set on every return below, so further createGroup calls return false until
        // detach clears it.
        if ( _ticket == null )
        {
            // Ticket creation failed
            return false;
        }

        // Listen for ticket events
        _ticket.addListener( this );

        // Indicate creation is in process
        return true;
    }

    /**
     * Adds the specified invite. This will either be added to a pending list, or
     * delivered immediately, depending on whether a group instance is already available or
     * not.
     */
    public void invite( int inviteType, String code )
    {
        // Craft an invite
        GInvite invite = BrirotoFactory.createInvite( inviteType, null, code );
        // A null invite is dropped without telling the caller.
        if ( invite == null )
        {
            // Invite was bad. Abort.
            return;
        }

        // No group yet?
        if ( _group == null )
        {
            // Add invite to list
            _invites.addElement( invite );
        }
        else
        {
            // Send directly to group
            _group.send( invite, null );
        }
    }

    /**
     * Proceeds to phase 2 of group discovery, looking up the group.
     */
    private void proceedToPhase2()
    {
        // Select group
        _group = _briroto.getGroupManager().findGroupByGroupId( _name );
        // A group already known under _name skips viewGroup.
        if ( _group != null )
        {
            // Group found, we can skip Phase 2
            proceedToPhase3();
            return;
        }

        // Try to get a group interface by viewing it
        _group = _briroto.getGroupManager().viewGroup( _name );
        // Neither lookup produced a group: miscError reports sharingStatus(false) and detaches.
        if ( _group == null )
        {
            // Group could not be formed.
            miscError();
            return;
        }

        // Good enough to continue.
        proceedToPhase3();
    }

    /**
     * Proceeds to phase 3, delivery of pending invites.
     */
    private void proceedToPhase3()
    {
        // Indicate group sharing is active
        if ( _listener != null )
        {
            _listener.sharingStatus( true );
        }

        // Listen for group events
        _group.addListener( this );

        // Deliver all pending invites
        int size = _invites.length();
        // Listening starts before these sends so their state changes reach eventsOccurred. Queued
        // invites are not removed; once _group is set, invite() bypasses the queue.
        for ( int ii = 0; ii < size; ++ii )
        {
            GInvite invite = (GInvite)_invites.at( ii );
            _group.send( invite, null );
        }
    }

    /*
     * GEventListener
     */
    @Override
    public void eventsOccurred( GBriroto sender, int type, int code, Object info )
    {
        // Group events
        if ( 10 == type )
        {
            // A code carrying 0x2 is handled only here; the 0xc branch is skipped for that event.
            if ( 0 != (0x2 & code) )
            {
                // Invites changed
                GArray<GInvite> invites = _group.getInvites();
                int size = invites.length();
                for ( int ii = 0; ii < size; ++ii )
                {
                    // Ready to be delivered?
                    GInvite invite = invites.at( ii );
                    if ( 3 == invite.getState() )
                    {
                        // Inform client to have the invite delivered
                        invite.initiateClientSideSend();
                        _listener.deliverInvite( _group, invite );
                    }
                }
            }
            else if ( 0 != (0xc & code) )
            {
                // Check what invites finished
                GArray<GInvite> invites = _group.getInvites();
                int size = invites.length();
                // With no invites the loop leaves allDone true, and both lists are cleared.
                boolean allDone = true;
                for ( int ii = 0; ii < size; ++ii )
                {
                    // Completed in error or success?
                    GInvite invite = invites.at( ii );
                    int state = invite.getState();
                    // Every event rescans all invites; completeInvite filters out those already
                    // reported.
                    if ( (2 == state) || (4 == state) )
                    {
                        // Success
                        completeInvite( invite, true );
                    }
                    else if ( (7 == state) || (8 == state) )
                    {
                        // Error
                        completeInvite( invite, false );
                    }
                    else
                    {
                        // Not done
                        allDone = false;
                    }
                }

                // Was everything done?
                if ( allDone == true )
                {
                    // Cleanup references so we don't keep spamming the callbacks
                    _notifications.removeAllElements();
                    // Both lists are emptied together so _notifications holds only invites the
                    // group still has.
                    _group.clearInvites();
                }
            }
        }
        // Ticket events
        else if ( 4 == type )
        {
            if ( 0 != (0x2000 & code) )
            {
                // Proceed to phase 2
                proceedToPhase2();

                // Clean up ticket, unless phase 2 already detached
                if ( _ticket != null )
                {
                    // proceedToPhase2 can reach miscError, whose detach already removed this
                    // listener and nulled _ticket.
                    _ticket.removeListener( this );
                }
            }
            else if ( 0 != (0x10000 & code) )
            {
                // A failed phase-1 ticket ends the attempt the same way a failed lookup does.
                miscError();
            }
        }
    }

    /**
     * Processes the completion of an invite.
     */
    private void completeInvite( GInvite invite, boolean success )
    {
        // Have we notified about this invite yet?
        if ( _notifications.contains( invite ) == false )
        {
            // Report result of a finished invite, once
            if ( _listener != null )
            {
                // Reported once per invite until the lists are cleared; the record is kept even
                // when no listener remains.
                _listener.inviteCompleted( invite, success );
            }

            // Record for later
            _notifications.addElement( invite );
        }
    }

    /**
     * Sends a ticket for the specified name and type of invite.
     */
    private GTicket sendTicket( String name, int type )
    {
        // Create standard ticket
        GTicket ticket = BrirotoFactory.createTicket( type, null, null );

        // Add public invite
        GInvite invite = BrirotoFactory.createPublicInvite( name );
        // A refused send yields null, which createGroup treats as failure.
        ticket.addInvite( invite );
        if ( _briroto.sendTicket( ticket ) == false )
        {
            // Ticket was bad
            ticket = null;
        }

        // Indicate whether the ticket was sent or not
        return ticket;
    }

    /**
     * Handles miscellaneous errors by informing the listener.
     */
    private void miscError()
    {
        // Gave up trying to join
        if ( _listener != null )
        {
            // Reported before detach, which nulls _listener.
            _listener.sharingStatus( false );
        }

        // Attempt to expire ticket
        if ( _ticket != null )
        {
            // Expired before detach, which nulls _ticket without expiring it.
            _ticket.expire();
        }

        // Detach from helper
        detach();
    }

    /// Reference to the Briroto instance
    private GBriroto _briroto;

    /// Interface used for notifications
    private GGroupListener _listener;

    /// Name of group we're trying to join
    private String _name;

    /// Temporary ticket used to establish group participation
    private GTicket _ticket;

    /// Reference to the joined group
    private GGroup _group;

    /// Invite list, for storing invites until the group is available
    private GVector<Object> _invites;

    /// Notification list, so each completed invite is reported only once
    private GVector<Object> _notifications;
}
