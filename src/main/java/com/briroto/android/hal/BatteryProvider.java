package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.briroto.android.lib.Debug;

/**
 * Battery provider implementation for Android.
 */
class BatteryProvider extends BroadcastReceiver
    implements GBatteryProvider
{
    /**
     * Constructor
     */
    public BatteryProvider(Context context)
    {
        _context = context;
    }

    ////////////////////////////////////////////////////////////////////////

    /**
     * Acquire a wake lock which prevents the CPU from going to sleep, but
     * does not prevent the device from otherwise shutting down its non-CPU
     * activities, including turning off the screen.
     *
     */
    @Override
    public void    acquireWakeLock()
    {
        // Repeated calls while a lock is held do nothing, so a single release frees it.
        if (null == _wakeLock)
        {
            try
            {
                Debug.log(1, "[BatteryProvider::acquireWakeLock] Acquiring wake lock");
                PowerManager power = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
                // A partial lock keeps only the CPU awake; the tag includes the package name. It
                // is held without a timeout until releaseWakeLock() or stop().
                _wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Briroto-" + _context.getPackageName());
                _wakeLock.acquire();
            }
            catch (Throwable t)
            {
                Debug.ex(t, false);
            }
        }
    }

    /**
     * Get the last status update from the managed battery.
     *
     * @return  Battery level in range 0 to 100.
     */
    @Override
    public int getLevel()
    {
        // -1 until the first battery broadcast is received.
        return _level;
    }

    /**
     * Get whether or not device is plugged in.
     *
     * @return  Whether the device is plugged in.
     */
    @Override
    public boolean isPlugged()
    {
        return _plugged;
    }

    /**
     * Get an indication whether or not a battery is installed.
     *
     * @return  Whether a battery is installed.
     */
    @Override
    public boolean isPresent()
    {
        return _present;
    }

    /**
     * Check whether the app is ignored from battery optimization.
     *
     * @return  Whether it's ignored from optimization in doze sleep mode.
     */
    @Override
    public boolean isBatteryOptimizationIgnored()
    {
        PowerManager power = ContextCompat.getSystemService(_context, PowerManager.class);
        // If the service is unavailable, this reports true, as if the app were exempt.
        if (power != null) {
            return power.isIgnoringBatteryOptimizations(_context.getPackageName());
        }

        //  When we cannot access the service, return true anyway to silently ignore the request
        return true;
    }

    /**
     * Receiver callback which handles notification of battery change events.
     *
     * @param ctx    Application context.
     * @param intent Associated intent.
     */
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
        {
            try
            {
                // EXTRA_PLUGGED is 0 on battery, so any nonzero power source counts as plugged.
                int  status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int  level  = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                int  scale  = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
                Debug.log(3, "[BatteryProvider.onReceive] level:" + level + " plugged:" + status + " present:" + present);
                // A positive level marks the battery present even when the extra says otherwise.
                _present = (level > 0) || present;
                // Converts to a percentage with integer division, e.g. level 45 of scale 50 gives
                // 90. A zero scale throws and is caught, which keeps the previous values.
                _level   = (level * 100) / scale;
                _plugged = (status > 0);

                if (null != _listener)
                {
                    _listener.updateStatus(_level, _plugged, _present);
                }
            }
            catch (Throwable t)
            {
                Debug.ex(t, false);
            }
        }
    }

    /**
     * Release a wake lock previously acquired via acquireWakeLock().
     *
     */
    @Override
    public void releaseWakeLock()
    {
        if (null != _wakeLock)
        {
            try
            {
                Debug.log(1, "[BatteryProvider::releaseWakeLock] Releasing wake lock");
                _wakeLock.release();
            }
            catch (Throwable t)
            {
                Debug.ex(t, false);
            }
            // Cleared even if release throws, so the next acquire creates a fresh lock.
            _wakeLock = null;
        }
    }

    /**
     * Sets the battery listener callback object.
     *
     * @param listener   Battery listener callback object.
     */
    @Override
    public void setBatteryListener(GBatteryListener listener)
    {
        _listener = listener;
    }

    /**
     * Start provider operations.
     *
     */
    @Override
    public void start()
    {
        try
        {
            // The flag makes repeated start() and stop() calls do nothing.
            if (!_registered)
            {
                _registered = true;
                // ACTION_BATTERY_CHANGED is sticky, so the current status is delivered right after
                // registration.
                _context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
        }
    }

    /**
     * Stop provider operations.
     *
     */
    @Override
    public void stop()
    {
        try
        {
            if (_registered)
            {
                _registered = false;
                _context.unregisterReceiver(this);
            }
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
        }
        finally
        {
            // The wake lock is released on every stop, even when the receiver was not registered
            // or unregistering failed.
            releaseWakeLock();
        }
    }

    ////////////////////////////////////////////////////////////////////////

    /**
     * Member Variables
     */
    private Context                _context;
    private boolean                _registered;
    private GBatteryListener       _listener;
    private int                    _level    = -1;
    private boolean                _plugged  = false;
    private boolean                _present  = true;
    private PowerManager.WakeLock  _wakeLock = null;
}
