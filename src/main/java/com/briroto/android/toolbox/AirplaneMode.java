/*
 * Reports whether the local user or a ticket's sender is on a plane and, while attached, allows
 * handoffs that are offered but not yet allowed. attach registers this object as a listener on
 * briroto. init fetches the handoff manager and listens to it too; it runs at once if briroto
 * reports started, or later on a kind-1 event with type bit 0x40. isOnPlane compares the current
 * handoff provider's id with GOGO_PROVIDER_ID, and isSentFromPlane reads a ticket's travel mode.
 * detach unregisters from both sources and clears the references, so attach can run again.
 */
package com.briroto.android.toolbox;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;

public class AirplaneMode implements GEventListener
{
    public static String GOGO_PROVIDER_ID()
    {
        return CoreFactory.createString("gogo");
    }

    /**
     * Ignored when already attached or when briroto is null, so only the first non-null briroto is
     * kept until detach.
     */
    public void attach(GBriroto briroto)
    {
        if (_briroto != null || briroto == null)
            return;
        _briroto = briroto;
        _briroto.addListener(this);

        if (_briroto.isStarted())
        {
            init();
        }
    }

    public void detach()
    {
        if (_briroto == null)
            return;
        _briroto.removeListener(this);
        if (_handoffManager != null)
        {
            _handoffManager.removeListener(this);
        }
        _handoffManager = null;
        _briroto = null;
    }

    private void init()
    {
        _handoffManager = _briroto.getHandoffManager();
        _handoffManager.addListener(this);
    }

    /**
     * The self user is judged by the local handoff provider. Any other user is judged by the
     * ticket from getActiveStandalone, and a null ticket gives false.
     */
    public boolean isOnPlane(GUser user)
    {
        if (user.isSelf())
            return isOnPlane();
        return isSentFromPlane(user.getActiveStandalone());
    }

    /**
     * Returns false until init has run, and whenever no handoff provider is set.
     */
    public boolean isOnPlane()
    {
        if (_handoffManager == null)
            return false;
        GHandoffProvider provider = _handoffManager.getHandoffProvider();
        if (provider == null)
            return false;
        return provider.getProviderId().equals(GOGO_PROVIDER_ID());
    }

    public boolean isSentFromPlane(GTicket ticket)
    {
        if (ticket == null)
            return false;
        GTravelMode mode = ticket.getTravelMode();
        if (mode == null)
            return false;
        // Travel mode 4 marks a ticket sent from a plane
        return mode.getMode() == 4;
    }

    /**
     * Kind-1 events drive the lifecycle: type bit 0x40 runs init, and bit 0x80 detaches. A kind-12
     * event with bit 2 carries a GHandoffProvider as its object. If that provider has a handoff
     * available that is not yet allowed, it is allowed at once.
     */
    public void eventsOccurred(GBriroto briroto, int events, int type, Object object)
    {
        if (1 == events)
        {
            if ((type & 0x40) != 0)
            {
                init();
            }
            else if ((type & 0x80) != 0)
            {
                detach();
            }
        }

        if (12 == events && (type & 2) != 0)
        {
            GHandoffProvider provider = (GHandoffProvider)object;

            if (provider.isHandoffAvailable() && !provider.isHandoffAllowed())
                provider.allowHandoff();
        }
    }

    private GBriroto _briroto;
    private GHandoffManager _handoffManager;
}
