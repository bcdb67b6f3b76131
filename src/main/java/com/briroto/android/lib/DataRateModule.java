/*
 * Holds the two rate values, post and location, that the rest of the library reads through the
 * getters, and picks between a premium pair and a default pair. start() registers this object as a
 * listener on the premium invites manager and the group manager, when each exists, and stop()
 * removes the same listeners. eventsOccurred() passes only certain event types and code bits on to
 * updateRates(), which sets both fields from the current config, premium share membership and
 * owned tags. Until a qualifying event arrives, the default values set at construction stay in
 * force.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DataRateModule implements GDataRateModule
{

    public DataRateModule()
    {
    }


    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // stop() removes the same wrapThis(this) listener, so it needs start() to have set
        // _briroto first.
        _briroto = briroto;

        if (_briroto.getPremiumInvitesManager() != null)
        {
            _briroto.getPremiumInvitesManager().addListener(Helpers.wrapThis(this));
        }
        if (_briroto.getGroupManager() != null)
        {
            _briroto.getGroupManager().addListener(Helpers.wrapThis(this));
        }
    }


    @Override
    public void stop()
    {
        if (_briroto.getPremiumInvitesManager() != null)
        {
            _briroto.getPremiumInvitesManager().removeListener(Helpers.wrapThis(this));
        }
        if (_briroto.getGroupManager() != null)
        {
            _briroto.getGroupManager().removeListener(Helpers.wrapThis(this));
        }
    }


    @Override
    public void setConfig(GPrimitive config)
    {
    }


    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Only two event types are acted on, and for each one any overlap between code and its
        // mask triggers a recompute. For example, a code of 0x2 under type 33 qualifies because
        // 0x4000a & 0x2 is 0x2.
        if (type == 33)
        {
            if ( (code & 0x4000a) != 0 )
            {
                updateRates();
            }
        }
        else if (type == 9)
        {
            if ( (code & 0x440) != 0)
            {
                updateRates();
            }
        }
    }


    @Override
    public boolean isStrict()
    {
        return true;
    }


    @Override
    public String getModuleName()
    {
        return BrirotoConstants.MODULE_PREMIUM();
    }


    @Override
    public int getLocationRate()
    {
        return _locationRate;
    }


    @Override
    public int getPostRate()
    {
        return _postRate;
    }


    /**
     * Any one of three conditions selects the premium pair: an enterprise config, premium share
     * membership, or at least one owned tag. The || chain stops at the first true check, so the
     * group-manager cast and getOwnedTags() run only when the first two checks fail.
     */
    private void updateRates()
    {
        if (_briroto.getConfig().isEnterprise() ||
            (_briroto.getPremiumInvitesManager() != null && _briroto.getPremiumInvitesManager().isPremiumShareMember()) ||
            ((GGroupManagerPrivate)(_briroto.getGroupManager())).getOwnedTags().length() > 0)
        {
            _postRate = PREMIUM_POST_RATE;
            _locationRate = PREMIUM_LOCATION_RATE;
        }
        else
        {
            _postRate = DEFAULT_POST_RATE;
            _locationRate = DEFAULT_LOCATION_RATE;
        }
    }


    /**
     * The post rate is 5000 for premium against 20000 by default. Both location rates are 1000, so
     * switching tiers changes only the post rate.
     */
    private static final int PREMIUM_POST_RATE = 5 * 1000;
    private static final int DEFAULT_POST_RATE = 20 * 1000;
    private static final int DEFAULT_LOCATION_RATE = 1 * 1000;
    private static final int PREMIUM_LOCATION_RATE = 1 * 1000;


    private GBrirotoPrivate _briroto;
    /**
     * Defaults hold until the first qualifying event, because start() registers listeners but does
     * not call updateRates() itself.
     */
    private int _postRate = DEFAULT_POST_RATE;
    private int _locationRate = DEFAULT_LOCATION_RATE;
};
