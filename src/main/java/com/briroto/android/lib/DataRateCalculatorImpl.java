package com.briroto.android.lib;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Chooses post and location intervals in ms from the configured modules. Strict modules raise a
 * floor, other modules lower the ideal interval, and the larger of the two wins.
 */
class DataRateCalculatorImpl implements GDataRateCalculator
{
    public DataRateCalculatorImpl()
    {
        // Default to create default config to store in config
        setConfig(createDefaultConfig());

        // Reset state
        _postRateCache        = 0;
        _locationRateCache    = 0;
        // Default server post rate of 5000 ms until setServerPostRate is called.
        _serverPostRate       = 5000;
        _serverPostRateHigh   = false;
        _enabled              = false;
    }

    private GDataRateModule createModule(GPrimitive data)
    {
        if (null == data)
        {
            return null;
        }

        GDataRateModule module = null;
        String name = data.getString(Helpers.staticString("name"));
        // A missing or unknown name yields null, and setConfig skips that entry.
        if (BrirotoConstants.MODULE_ETA().equals(name))
        {
            module = new EtaDataRateModule();
        }
        else if (BrirotoConstants.MODULE_PREMIUM().equals(name))
        {
            module = new DataRateModule();
        }
        else if (BrirotoConstants.MODULE_CARDS().equals(name))
        {
            module = new CardDataRateModule();
        }
        else if (BrirotoConstants.MODULE_VIEWERS().equals(name))
        {
            module = new ViewersDataRateModule();
        }
        else if (BrirotoConstants.MODULE_IDLE().equals(name))
        {
            module = new IdleDataRateModule();
        }
        return module;
    }

    /**
     * The default config lists all five modules, each carrying only its name.
     */
    private GPrimitive createDefaultConfig()
    {
        // Modules section
        GPrimitive modules = CoreFactory.createPrimitive(1);

        // Eta module
        GPrimitive eta = CoreFactory.createPrimitive(2);
        eta.put(Helpers.staticString("name"), BrirotoConstants.MODULE_ETA());
        modules.put(eta);

        // Premium module
        GPrimitive premium = CoreFactory.createPrimitive(2);
        premium.put(Helpers.staticString("name"), BrirotoConstants.MODULE_PREMIUM());
        modules.put(premium);

        // Cards module
        GPrimitive cards = CoreFactory.createPrimitive(2);
        cards.put(Helpers.staticString("name"), BrirotoConstants.MODULE_CARDS());
        modules.put(cards);

        // Viewer module
        GPrimitive viewers = CoreFactory.createPrimitive(2);
        viewers.put(Helpers.staticString("name"), BrirotoConstants.MODULE_VIEWERS());
        modules.put(viewers);

        // Idle module
        GPrimitive idle = CoreFactory.createPrimitive(2);
        idle.put(Helpers.staticString("name"), BrirotoConstants.MODULE_IDLE());
        modules.put(idle);

        return modules;
    }

    private int computeRate(boolean forPost, int idealRate)
    {
        GDataRateModule strictModule = null;
        GDataRateModule idealModule = null;

        // Strict rates start at the server rate when posting
        int serverRate = forPost ? _serverPostRate : 0;
        // Example for posts: a server rate of 5000, a strict module at 10000 and another module at
        // 2000 give a strict 10000 and an ideal 2000, so the result is 10000. Ties keep the
        // earlier module because both comparisons are strict.
        int size = _modules.size();
        for (int i=0; i<size; ++i)
        {
            // Get the module
            GDataRateModule module = _modules.elementAt(i);

            // Get the desired rate from the module
            int desiredRate = forPost ? module.getPostRate() : module.getLocationRate();

            // Is our module strict?
            if (module.isStrict())
            {
                // Strict modules raise the rate to the longest interval they require
                if (serverRate < desiredRate)
                {
                    // Stash newly found module
                    strictModule = module;

                    // Update server rate accordingly
                    serverRate = desiredRate;
                }
            }
            else
            {
                // Other modules lower the ideal rate to the shortest interval they ask for
                if (idealRate > desiredRate)
                {
                    // Stash newly found module
                    idealModule = module;

                    // Update ideal
                    idealRate = desiredRate;
                }
            }
        }

        // The longer of both intervals wins
        int rateWinner = Math.max(serverRate, idealRate);

        // See if value has changed
        if (Debug.getDebugLoggingLevel() <= 1)
        {
            // Check whether we've changed from last time
            if (rateWinner != (forPost ? _postRateCache : _locationRateCache))
            {
                // Log which module decided the rate and its value
                StringBuilder debug = new StringBuilder(1024);
                debug.append("DataRateCalculator ");
                debug.append(forPost ? "DATA" : "LOCATION");
                // Equal strict and ideal values are logged as IDEAL.
                if (serverRate > idealRate)
                {
                    debug.append(" STRICT (");
                    // "server" means no strict module exceeded the starting rate.
                    debug.append((null != strictModule) ? strictModule.getModuleName() : Helpers.staticString("server"));
                    debug.append(") ");
                    debug.append(serverRate);
                }
                else
                {
                    debug.append(" IDEAL (");
                    debug.append((null != idealModule) ? idealModule.getModuleName() : Helpers.staticString("default"));
                    debug.append(") ");
                    debug.append(idealRate);
                }
                debug.append("ms");
                Helpers.log(1, debug.toString());
            }
        }
        return rateWinner;
    }

    //-----GDataRateCalculator----------------------------------------------------------------------

    public int getLocationRate()
    {
        return getLocationRate(false);
    }
    public GArray<GDataRateModule> getModules()
    {
        return _modules;
    }

    public int getPostRate()
    {
        return getPostRate(false);
    }
    public boolean isServerPostRateHigh()
    {
        // Return state of server posting rate value
        return _serverPostRateHigh;
    }
    public void setConfig(GPrimitive config)
    {
        // Config is fixed between start and stop; calls while started are ignored.
        if (null != _briroto)
        {
            // Don't allow a change while we're running!
            return;
        }

        // Store new configuration (hold reference)
        _config = config;

        // Drop modules from any earlier config
        _modules = new GVector<GDataRateModule>();

        // Create new modifier modules
        if (null != config)
        {
            int size = config.size();
            GArray<GPrimitive> modules = config.getArray();
            for (int i = 0; i < size; ++i)
            {
                // Null entries and entries with unknown names are skipped.
                GPrimitive current = modules.at(i);
                GDataRateModule module = createModule(current);
                if (null != module)
                {
                    // Set configuration and add
                    module.setConfig(current);
                    // Each call replaces the modules of any earlier config, including the
                    // defaults loaded by the constructor.
                    _modules.addElement(module);
                }
            }
        }
    }
    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }
    public void setServerPostRate(int serverPostRate, boolean strict)
    {
        // Store the server posting rate and whether it is high
        _serverPostRate     = serverPostRate;
        // The strict flag is only reported by isServerPostRateHigh. computeRate always uses
        // _serverPostRate as the post floor.
        _serverPostRateHigh = strict;
    }
    public void start(GBrirotoPrivate briroto)
    {
        // Store reference
        _briroto = briroto;

        // Start modules
        int size = _modules.size();
        for (int i = 0; i < size; ++i)
        {
            // Modules start in config order and all share the same Briroto instance.
            _modules.elementAt(i).start(_briroto);
        }
    }
    public void stop()
    {
        // Stop modules
        int size = _modules.size();
        for (int i = 0; i < size; ++i)
        {
            _modules.elementAt(i).stop();
        }

        // Null out reference
        _briroto = null;
    }

    public int getLocationRate(boolean update)
    {
        int rate = 0;
        if (_enabled)
        {
            // A cache of 0 means not yet computed, so a computed rate of 0 is recomputed on every
            // call.
            if (update || (0 == _locationRateCache))
            {
                // 3600000 ms (1 hour) is the ideal when no module asks for less.
                rate = computeRate(false, 3600000);
                _locationRateCache = rate;
            }
            else
            {
                rate = _locationRateCache;
            }
        }
        else
        {
            // If not enabled just return 1 second
            rate = 1000;
        }
        return rate;
    }

    public int getPostRate(boolean update)
    {
        int rate = 0;
        // When disabled, the server rate is returned and the cache is left untouched.
        if (_enabled)
        {
            if (update || (0 == _postRateCache))
            {
                rate = computeRate(true, 3600000);
                _postRateCache = rate;
            }
            else
            {
                rate = _postRateCache;
            }
        }
        else
        {
            // If not enabled just return server rate
            rate = _serverPostRate;
        }
        return rate;
    }

    //-----Member Variables-------------------------------------------------------------------------

    private GBrirotoPrivate _briroto;
    private GPrimitive _config;
    private GVector<GDataRateModule> _modules = new GVector<GDataRateModule>();
    private int _postRateCache;
    private int _locationRateCache;
    private int _serverPostRate;
    private boolean _serverPostRateHigh;
    private boolean _enabled;
}
