/*
 * Switches location tracking and the wake lock between a regular mode and a savings mode, and tags
 * active tickets with the chosen mode. attach listens to both briroto and its config. init runs at
 * attach if briroto is started, or on a later event. It loads the mode from config, records the
 * wake lock state seen at that moment, then applies location profiles and the wake lock. setMode
 * saves a new mode and, when started, reapplies profiles, ticket tags and the wake lock. detach
 * restores the recorded wake lock state and drops every reference.
 */
package com.briroto.android.toolbox;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProfileBuilder;
import com.briroto.android.core.GPrimitive;

public class BatteryMode implements GEventListener
{
    /**
     * MODE_DEFAULT and MODE_REGULAR share the value 1, so a mode loaded as the default is handled
     * as regular everywhere.
     */
    public final static int MODE_DEFAULT    = 1;
    public final static int MODE_REGULAR    = 1;
    public final static int MODE_SAVINGS    = 2;

    public static String MODE_PROPERTY()
    {
        return CoreFactory.createString("battery_mode");
    }

    /**
     * Builds the profile used in savings mode, with settings chosen by OS name. For any OS other
     * than "ios" or "android" it returns null, and configureProfiles then leaves the location
     * manager's profile unchanged.
     */
    public static GLocationProfile getActiveNotWatchedProfile()
    {
        String os = CoreFactory.getOsName();
        if (os.equals("ios"))
        {
            GLocationProfileBuilder builder = CoreFactory.createLocationProfileBuilder(2);
            builder.setMode(0);
            builder.setDistance(1000);
            builder.setAccuracy(1000);
            builder.setActivity(1);
            builder.setAutoPauseEnabled(false);
            return builder.getLocationProfile();
        }
        else if (os.equals("android"))
        {
            GLocationProfileBuilder builder = CoreFactory.createLocationProfileBuilder(2);
            builder.setMode(0);
            builder.setSource(5);
            builder.setPriority(102);
            builder.setDistance(1000);
            builder.setFrequency(60000);
            return builder.getLocationProfile();
        }
        return null;
    }

    /**
     * _config is taken at attach, before init, so loadMode and saveMode can reach it even while
     * briroto is not started.
     */
    public void attach(GBriroto briroto)
    {
        if (_briroto != null || briroto == null)
            return;
        _briroto    = briroto;
        _config     = _briroto.getConfig();
        _briroto.addListener(this);
        _config.addListener(this);

        if (_briroto.isStarted())
        {
            init();
        }
    }

    /**
     * Puts the wake lock back to the state recorded in init. If init never ran, _batteryManager is
     * null and nothing is restored.
     */
    public void detach()
    {
        if (_briroto == null)
            return;
        if (_batteryManager != null)
        {
            _batteryManager.enableWakeLock(_wasWakeLockEnabled);
        }
        if (_locationManager != null)
        {
            _locationManager.removeListener(this);
        }
        _config.removeListener(this);
        _briroto.removeListener(this);
        _batteryManager = null;
        _historyManager = null;
        _locationManager = null;
        _config = null;
        _briroto = null;
    }

    private void init()
    {
        _locationManager = _briroto.getLocationManager();
        _locationManager.addListener(this);

        loadMode();

        _batteryManager = _briroto.getBatteryManager();
        // Read before configureProfiles and updateWakeLock can change it, so that detach can
        // restore the earlier setting.
        _wasWakeLockEnabled = _batteryManager.isWakeLockEnabled();

        _historyManager = _briroto.getHistoryManager();

        configureProfiles();
        updateWakeLock();
    }

    /**
     * Ignored when not attached or when the mode is unchanged. The mode is saved even when briroto
     * is not started; in that case profiles, tags and the wake lock are applied later by init,
     * which reloads the mode from config.
     */
    public void setMode(int mode)
    {
        if (_briroto == null)
            return;
        if (mode == _mode)
            return;
        _mode = mode;
        saveMode();

        if (!_briroto.isStarted())
            return;
        configureProfiles();
        updateAllTickets();
        updateWakeLock();
    }

    public int getMode()
    {
        return _mode;
    }

    /**
     * Does nothing if the wake lock was off at init, or in regular mode, so the lock keeps its
     * current state in those cases. In savings mode it follows the current location profile.
     */
    private void updateWakeLock()
    {
        if (!_wasWakeLockEnabled)
            return;
        if (MODE_REGULAR == _mode)
            return;
        // Keep the wake lock only while the active watched profile (3) is in use
        if (3 == _locationManager.getCurrentProfile().getProfile())
        {
            _batteryManager.enableWakeLock(true);
        }
        else
        {
            _batteryManager.enableWakeLock(false);
        }
    }

    /**
     * A mode other than 1 or 2 writes nothing. Otherwise the mode name is appended under the
     * MODE_PROPERTY key, with 0L as the first argument.
     */
    private void updateTicket(GTicket ticket)
    {
        String mode = null;

        if (MODE_REGULAR == _mode) mode = CoreFactory.createString("regular");
        else if (MODE_SAVINGS == _mode) mode = CoreFactory.createString("savings");
        if (mode == null)
            return;
        ticket.appendData(0L, MODE_PROPERTY(), CoreFactory.createPrimitive(mode));
    }

    /**
     * Only active tickets are tagged; inactive ones keep whatever tag they already had.
     */
    private void updateAllTickets()
    {
        GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
        int length = tickets.length();
        for (int i = 0; i < length; i++)
        {
            GTicket ticket = tickets.at(i);
            if (!ticket.isActive())
                continue;
            updateTicket(ticket);
        }
    }

    /**
     * Regular mode turns profiles off. Savings mode turns them on and, on a supported OS, replaces
     * the profile with the one from getActiveNotWatchedProfile.
     */
    private void configureProfiles()
    {
        if (MODE_REGULAR == _mode)
        {
            _locationManager.enableProfiles(false);
        }
        else if (MODE_SAVINGS == _mode)
        {
            _locationManager.enableProfiles(true);
            GLocationProfile activeNotWatched = getActiveNotWatchedProfile();
            if (activeNotWatched != null)
            {
                _locationManager.updateProfile(activeNotWatched);
            }
        }
    }

    /**
     * Falls back to regular when the config, its contents or its "app" section is missing.
     */
    private void loadMode()
    {
        if (_config == null)
        {
            _mode = MODE_REGULAR;
            return;
        }
        GPrimitive config = _config.getContents();
        if (config == null)
        {
            _mode = MODE_REGULAR;
            return;
        }
        GPrimitive option = config.get(CoreFactory.createString("app"));
        if (option ==  null)
        {
            _mode = MODE_REGULAR;
            return;
        }
        // Using default value if there is nothing specified in config file
        _mode = (int)option.getLong(MODE_PROPERTY());
        // Other stored values, even unknown ones, are kept as read; for such values updateTicket
        // writes no tag.
        if (_mode == 0)
        {
            _mode = MODE_DEFAULT;
        }
    }

    /**
     * Creates the "app" section when it is missing, stores the mode under MODE_PROPERTY and saves.
     * Nothing is written if the config or its contents is absent.
     */
    private void saveMode()
    {
        if (_config == null)
            return;
        GPrimitive config = _config.getContents();
        if (config == null)
            return;
        GPrimitive option = config.get(CoreFactory.createString("app"));
        if (option == null)
        {
            option = CoreFactory.createPrimitive(2);
            config.put(CoreFactory.createString("app"), option);
        }
        option.put(MODE_PROPERTY(), _mode);
        _config.save();
    }

    /**
     * Kind-1 events: bit 0x20 calls simulateAddedEvents with this listener. Bit 0x8000 carries a
     * ticket as the object, which is tagged only when its state has bit 2 set. Bit 0x40 runs init,
     * and bit 0x80 detaches. A kind-8 event with bit 0x100 re-evaluates the wake lock.
     */
    public void eventsOccurred(GBriroto briroto, int events, int type, Object object)
    {
        if (1 == events)
        {
            if ((type & 0x20) != 0)
            {
                briroto.getHistoryManager().simulateAddedEvents(this);
            }
            else if ((type & 0x8000) != 0)
            {
                GTicket ticket = (GTicket)object;
                if ((ticket.getState() & 2) != 0)
                {
                    updateTicket(ticket);
                }
            }
            else if ((type & 0x40) != 0)
            {
                init();
            }
            else if ((type & 0x80) != 0)
            {
                detach();
            }
        }
        else if (8 == events)
        {
            if ((type & 0x100) != 0)
            {
                updateWakeLock();
            }
        }
    }

    private GBriroto _briroto;
    private GConfig _config;
    private GBatteryManager _batteryManager;
    private GHistoryManager _historyManager;
    private GLocationManager _locationManager;
    private int _mode = MODE_REGULAR;
    /**
     * Starts true and is overwritten in init from the battery manager.
     */
    private boolean _wasWakeLockEnabled = true;
}
