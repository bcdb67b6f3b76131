package com.briroto.android.hal;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

//!
//! Base Briroto listener.  This class will call the dispatch() function when a change to the Briroto SDK should cause an update.
//!
class BaseBrirotoListener implements GEventListener
{
    /**
     * Called when an event occurs
     *
     * @param source The object that generated the event
     * @param what The event that occurred
     * @param why The reason the event occurred
     * @param extra Any extra information needed
     */
    @Override
    public void eventsOccurred(GBriroto source, int what, int why, Object extra)
    {
        // The value of why can carry several bits, and within one case the else-if chain lets only
        // the first matching bit act, so order decides which bit wins.
        switch(what)
        {
            case 1:
            {
                if((why & 0x20) != 0)
                {
                    // Replay the history events to this listener
                    source.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
                }
                else if((why & 0x8000) != 0)
                {
                    // Notify only for our own tickets in a matching state
                    GTicket ticket = (GTicket)extra;
                    // Tickets that are not ours still get the listener added below; only the
                    // notify depends on ownership and state.
                    if(ticket.isMine())
                    {
                        if((ticket.getState() & 0x12) != 0)
                        {
                            notify(2);
                        }
                    }

                    // Set up a listener on this ticket
                    ticket.addListener(Helpers.wrapThis(this));
                }
                else if((why & 0x10000) != 0)
                {
                    // Only the GEventSink side of the ticket is needed here, to detach the
                    // listener added when the ticket arrived.
                    GEventSink sink = (GTicket)extra;
                    if(source.isStarted())
                    {
                        notify(2);
                    }

                    // Remove listener
                    sink.removeListener(Helpers.wrapThis(this));
                }
                break;
            }
            case 7:
            {
                if((why & 1) != 0)
                {
                    notify(1);
                }
                break;
            }
            case 3:
            {
                if((why & 1) != 0)
                {
                    notify(1);
                }
                break;
            }
            case 4:
            {
                // Notify for changes on our own tickets
                GTicket ticket = (GTicket)extra;
                // Both checks can match on one event, so a single call may dispatch 2 twice.
                if((why & 0x10) != 0 && ticket.isMine())
                {
                    notify(2);
                }

                if ((why & 0x1000000) != 0 && ticket.isMine()) {
                    notify(2);
                }
            }
        }
    }

    //!
    //! Dispatch the given code, but only once the local user has an id
    //!
    protected void notify(int code)
    {
        // We have no user id yet? Then there is nothing to dispatch.
        if(user.getId() == null)
        {
            // An event that arrives before the user has an id is dropped, not held back for later.
            return;
        }

        // Dispatch
        dispatch(code);
    }

    //!
    //! Start listening to the Briroto instance and the local user
    //!
    public void start(GBriroto briroto)
    {
        // Listen for stuff
        this.briroto = briroto;
        // The same wrapped listener goes on the Briroto instance, the user and the avatar, and
        // stop() wraps this again to remove all three.
        GEventListener listener = Helpers.wrapThis(this);
        this.briroto.addListener(listener);
        // notify() dereferences user, so it must be assigned before any event is dispatched to
        // this listener.
        user = this.briroto.getUserManager().getSelf();
        user.addListener(listener);
        user.getAvatar().addListener(listener);

        // Let derived classes start
        onStart();
    }

    //!
    //! Stop listening to the Briroto instance and the local user
    //!
    public void stop()
    {
        // Do any last moment activities before cleanup
        onStop();

        // Stop listening
        GEventListener listener = Helpers.wrapThis(this);
        // stop() requires a prior start(), since briroto and user are used without null checks.
        briroto.removeListener(listener);
        user.removeListener(listener);
        user.getAvatar().removeListener(listener);

        // Free references
        briroto = null;
    }

    //!
    //! Provide access to derived classes to specify an active state
    //!
    public void setActive(boolean active)
    {
    }

    //!
    //! Dispatch update from Briroto library to related service.
    //!
    public void dispatch(int code)
    {
    }

    //!
    //! Called at the end of start()
    //!
    public void onStart()
    {
    }

    //!
    //! Called at the beginning of stop()
    //!
    public void onStop()
    {
    }

    protected GBriroto briroto;
    protected GUser user;
}
