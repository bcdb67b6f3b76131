/*
 * Takes battery level, charging and presence from the platform provider through updateStatus and
 * derives isBatteryOk from them. When that verdict or the charging state changes, it logs the
 * change, asks the briroto to start or stop location, and broadcasts to its own listeners.
 * Separately, a listener on the briroto's ticket events and enableWakeLock both run
 * updateWakeLock. updateWakeLock acquires or releases the provider's lock only when the wanted
 * state differs from what was last asked. start wires the provider and the listener, and stop
 * undoes both.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GBatteryListener;
import com.briroto.android.hal.GBatteryProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Watches the battery through the platform provider and holds a wake lock while a ticket of ours
 * is shared (if allowed). A battery that runs low stops location, unless it is charging; each
 * change of that state is sent as type 6, code 1.
 */
class BatteryManager implements GBatteryManagerPrivate, GBatteryListener
{
    /**
     * Below this level (in percent) and not charging, the battery is not OK for sharing.
     */
    private static final int LOW_LEVEL = 5;

    public BatteryManager()
    {
        // CommonSink does the listener and context bookkeeping; every GEventSink call below is
        // forwarded to it.
        _sink = new CommonSink(Helpers.staticString("BatteryManager"));
        _wakeLockEnabled = true;
        // Until the provider reports, the battery counts as full, unplugged and present, so
        // isBatteryOk is true from the start.
        _level = 100;
        _plugged = false;
        _present = true;
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _provider = HalFactory.createBatteryProvider(briroto.getContextHolder().getContext());
        // The listener is set before the provider starts, so a status reported during start
        // already reaches updateStatus.
        _provider.setBatteryListener(Helpers.<GBatteryListener>wrapThis(this));
        _provider.start();

        // Ticket changes decide whether the wake lock is needed.
        _ticketListener = new TicketListener(Helpers.<BatteryManager>wrapThis(this));
        _briroto.addListener(_ticketListener);
        // Checked once here, since a ticket may already be shared before any ticket event arrives.
        updateWakeLock();
    }

    public void stop()
    {
        _briroto.removeListener(_ticketListener);
        _ticketListener = null;

        // Stopping the provider also drops the wake lock.
        _provider.stop();
        _provider.setBatteryListener(null);
        // The flag is cleared to match the dropped lock, so a later start with sharing active
        // acquires it again.
        _wakeLockHeld = false;
        _sink.removeAllListeners();
        _briroto = null;
    }

    //-----GBatteryListener-------------------------------------------------------------------------

    @Override
    public void updateStatus(int level, boolean plugged, boolean present)
    {
        // The old verdict is taken before the fields change, so the old and new values can be
        // compared.
        boolean wasOk = isBatteryOk();
        boolean wasPlugged = _plugged;
        _level = level;
        _plugged = plugged;
        _present = present;

        GBrirotoPrivate briroto = _briroto;
        // The new values are stored even while stopped; only the report is skipped then. For
        // example, if the level falls from 6 to 4 while unplugged, the verdict flips from OK to
        // not OK and the change is reported. From 50 to 40 nothing changes and the method returns.
        // Plugging in at 50 keeps the verdict OK, but the change in charging is still reported.
        if ((null == briroto) || ((wasOk == isBatteryOk()) && (wasPlugged == plugged)))
        {
            return;
        }
        logBatteryEvent(Helpers.staticString("changed"));

        // A battery that became (un)usable starts or stops location.
        briroto.startStopLocation();
        // Listeners get type 6, code 1 with no object, after location has already been started or
        // stopped.
        eventsOccurred(briroto, 6, 1, null);
    }

    //-----GBatteryManagerPrivate-------------------------------------------------------------------

    @Override
    public GBatteryProvider getProvider()
    {
        return _provider;
    }

    @Override
    public void logBatteryEvent(String event)
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return;
        }
        // For example, level 42 while charging gives "42,plugged".
        String state = Helpers.toString(_level) + (_plugged ? Helpers.staticString(",plugged") : Helpers.staticString(",unplugged"));
        // A null event is logged under the name "status".
        briroto.getDiagnosticsManager().logEvent(Helpers.staticString("battery"),
            (null == event) ? Helpers.staticString("status") : event, state);
    }

    //-----GBatteryManager--------------------------------------------------------------------------

    @Override
    public boolean isBatteryOk()
    {
        // For example, level 4, unplugged and present gives false. Being plugged in, or reporting
        // no battery, gives true at any level. Level 5 itself counts as OK.
        return _plugged || !_present || (_level >= LOW_LEVEL);
    }

    @Override
    public boolean isBatteryOptimizationIgnored()
    {
        // Before start there is no provider, so this returns false.
        return (null != _provider) && _provider.isBatteryOptimizationIgnored();
    }

    @Override
    public boolean isWakeLockEnabled()
    {
        return _wakeLockEnabled;
    }

    @Override
    public void enableWakeLock(boolean enable)
    {
        _wakeLockEnabled = enable;
        // When started, the change takes effect at once. Before start, it only sets the flag that
        // the check in start reads.
        updateWakeLock();
    }

    /**
     * The lock is held while allowed and while a ticket of ours is shared.
     */
    private void updateWakeLock()
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return;
        }
        boolean hold = _wakeLockEnabled && briroto.isSharing();
        // Returning when nothing changes keeps each acquire paired with one release.
        if (hold == _wakeLockHeld)
        {
            return;
        }
        _wakeLockHeld = hold;
        if (hold)
        {
            _provider.acquireWakeLock();
        }
        else
        {
            _provider.releaseWakeLock();
        }
    }

    //-----GEventSink-------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Events go out with this manager as their source.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    /**
     * Re-checks the wake lock when tickets are added, removed or change state (type 1, bits
     * 0x8000 to 0x80000).
     */
    private static class TicketListener implements GEventListener
    {
        public TicketListener(BatteryManager owner)
        {
            _owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            // The mask 0xF8000 is the five ticket bits together; any other type 1 event is
            // ignored.
            if ((1 == type) && (0 != (code & 0xF8000)))
            {
                _owner.updateWakeLock();
            }
        }

        private BatteryManager _owner;
    }

    private GBrirotoPrivate     _briroto;
    private CommonSink          _sink;
    private GBatteryProvider    _provider;
    private TicketListener      _ticketListener;
    private boolean             _wakeLockEnabled;
    /**
     * Records what was last asked of the provider; it is not read back from the provider.
     */
    private boolean             _wakeLockHeld;
    private int                 _level;
    private boolean             _plugged;
    private boolean             _present;
}
