/*
 * Switches post and location rates between an active pair and an idle pair, depending on whether
 * the user's own location has stayed put. After start registers the module as listener, each event
 * of type 1 whose code has bit 0x100 set runs checkIdle. That method compares the current location
 * with a saved reference. A move beyond 20 units of distanceTo moves the reference and marks the
 * module active, and staying within it for more than three minutes marks it idle. stop unregisters
 * the listener.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class IdleDataRateModule implements GDataRateModule
{
    //=========================================================================
    // GDataRateModule
    //=========================================================================

    @Override
    public String getModuleName()
    {
        return BrirotoConstants.MODULE_IDLE();
    }

    @Override
    public void setConfig(@SuppressWarnings("unused") GPrimitive config)
    {
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        m_briroto.addListener(Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        // m_briroto is set only in start, so calling stop before start throws
        // NullPointerException.
        m_briroto.removeListener(Helpers.wrapThis(this));
    }

    @Override
    public void eventsOccurred(@SuppressWarnings("unused") GBriroto briroto, int type, int code, @SuppressWarnings("unused") Object obj)
    {
        // Only bit 0x100 of the code matters: code 0x101 triggers a check, code 0x200 does not.
        if (type == 1 && (code & 0x100) != 0)
        {
            checkIdle();
        }
    }

    @Override
    public boolean isStrict()
    {
        // Idle is strict.
        return true;
    }

    @Override
    public int getPostRate()
    {
        // Idle posting is 12 times slower than active (60000 against 5000), and idle location is
        // 30 times slower (30000 against 1000).
        return m_idle ? IDLE_POST_RATE : ACTIVE_POST_RATE;
    }

    @Override
    public int getLocationRate()
    {
        return m_idle ? IDLE_LOCATION_RATE : ACTIVE_LOCATION_RATE;
    }


    //=========================================================================
    // Private Methods
    //=========================================================================

    private void checkIdle()
    {
        GLocation currentLocation = m_briroto.getUserManager().getSelf().getLocation();
        // The first check only stores a reference location, so the module stays active until a
        // later check.
        if (m_lastLocation == null)
        {
            m_lastLocation = currentLocation;
        }
        else if (currentLocation.distanceTo(m_lastLocation) > DISTANCE_THRESHOLD)
        {
            // Location has changed, not idle.
            m_lastLocation = currentLocation;
            // The reference moves only on a real move, so the time test below measures the time
            // since the last move.
            m_idle = false;
        }
        else
        {
            // Have we been stationary for a given time.
            if (currentLocation.getTime() - m_lastLocation.getTime() > TIME_THRESHOLD)
            {
                // Example: reference time 0 and a location 5 units away at time 181000 gives
                // 181000 > 180000, so idle; it stays idle until a move beyond 20.
                m_idle = true;
            }
        }
    }

    //=========================================================================
    // Private Members
    //=========================================================================

    private GBrirotoPrivate  m_briroto;
    private GLocation         m_lastLocation;
    /**
     * Both thresholds are blank finals assigned in the initializer block below.
     */
    private final int         DISTANCE_THRESHOLD;
    private final long        TIME_THRESHOLD;
    private boolean           m_idle;


    //=========================================================================
    // Private Definitions
    //=========================================================================

    private static final int  IDLE_POST_RATE = 60000;
    /**
     * The module starts active, so the active pair applies until checkIdle first finds a
     * stationary stretch.
     */
    private static final int  IDLE_LOCATION_RATE = 30000;
    private static final int  ACTIVE_POST_RATE = 5000;
    private static final int  ACTIVE_LOCATION_RATE = 1000;


    //=========================================================================
    // Initialization
    //=========================================================================

    {
        DISTANCE_THRESHOLD = 20;
        // 3 * 60 * 1000 is 180000, compared against the difference of getTime values.
        TIME_THRESHOLD = 3 * 60 * 1000;

        m_idle = false;
    }
}
