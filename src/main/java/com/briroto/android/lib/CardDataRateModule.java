/*
 * Supplies rates for the cards module: a fixed location rate of 30000 and a post rate of 5000
 * while the card manager reports any active tracked card, otherwise 120000. start stores the
 * Briroto instance and subscribes this object to card-manager events. Each event with type1 21 and
 * either bit 0x40 or 0x80 set in type2 recomputes the post rate. stop unsubscribes and needs start
 * to have run first. The module is never strict and ignores configuration.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardDataRateModule
    implements GDataRateModule
{
    private static final int ACTIVE_POST_RATE   = 5000;
    private static final int INACTIVE_POST_RATE = 120000;

    private GBrirotoPrivate briroto;
    private int postRate     = INACTIVE_POST_RATE;
    private int locationRate = 30000;

    private void updatePostRate()
    {
        // A missing card manager counts as no active card, so the rate falls back to the inactive
        // value.
        postRate = (briroto.getCardManager() != null) && briroto.getCardManager().anyActiveTracked() ? ACTIVE_POST_RATE : INACTIVE_POST_RATE;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GDataRateModule
    ///////////////////////////////////////////////////////////////////////////

    public String getModuleName()
    {
        return (BrirotoConstants.MODULE_CARDS());
    }

    public boolean isStrict()
    {
        return false;
    }

    public int getLocationRate()
    {
        return (locationRate);
    }

    public int getPostRate()
    {
        return (postRate);
    }

    ///////////////////////////////////////////////////////////////////////////
    // GEventListener
    ///////////////////////////////////////////////////////////////////////////

    public void eventsOccurred(GBriroto target, int type1, int type2, Object object)
    {
        // The mask 0xc0 tests two flags at once, so an event carrying either one triggers a
        // recompute.
        if ((21 == type1) && ((type2 & 0xc0) != 0))
        {
            updatePostRate();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // GDataRateModule
    ///////////////////////////////////////////////////////////////////////////

    public void setConfig(GPrimitive config)
    {
        // Nothing to do...
    }

    public void start(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
        if (this.briroto.getCardManager() != null)
        {
            // start never calls updatePostRate, so postRate stays at the inactive value until the
            // first matching event arrives, even if cards are already active.
            this.briroto.getCardManager().addListener(Helpers.wrapThis(this));
        }
    }

    public void stop()
    {
        // This relies on start having set briroto first.
        if (briroto.getCardManager() != null)
        {
            briroto.getCardManager().removeListener(Helpers.wrapThis(this));
        }
    }
}
