/*
 * Chooses the post and location rates for the ETA module from the platform's active tickets.
 * start() subscribes to the platform and, when history is synced, to each active ticket.
 * eventsOccurred then re-subscribes or recomputes the rates according to the event bits.
 * updateRates uses the soonest positive ETA if there is one, else the soonest future expiry, and
 * maps it onto fixed rate tiers. stop() undoes the subscriptions; because start() sets briroto, it
 * must run before stop() or any event.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

class EtaDataRateModule implements GDataRateModule
{
    public EtaDataRateModule()
    {
        // These defaults equal the no-data tier in updateRates.
        this.postRate = 120000;
        this.locationRate = 30000;
    }

    @Override
    public String getModuleName()
    {
        return BrirotoConstants.MODULE_ETA();
    }

    @Override
    public int getPostRate()
    {
        return this.postRate;
    }

    @Override
    public int getLocationRate()
    {
        return this.locationRate;
    }

    /**
     * Module config is ignored; the rates come only from tickets.
     */
    @Override
    public void setConfig(GPrimitive value)
    {
    }

    @Override
    public boolean isStrict()
    {
        return false;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;

        GHistoryManager historyManager = briroto.getHistoryManager();
        // When history is not yet synced, tickets are not subscribed here. They are picked up by
        // the type-1 event with bit 32, which calls listenToActiveTickets.
        if (historyManager.isSynced())
        {
            listenToActiveTickets();
        }
        this.briroto.addListener(Helpers.wrapThis(this));
        // Starts the throttle window used for bit 0x80 events.
        this.lastRefreshTime = this.briroto.getTime();
    }

    @Override
    public void stop()
    {
        this.briroto.removeListener(Helpers.wrapThis(this));
        GHistoryManager historyManager = briroto.getHistoryManager();
        if (historyManager != null)
        {
            GArray<GTicket> tickets = historyManager.getTickets();
            int length = tickets.length();
            for (int i = 0; i < length; ++i)
            {
                GTicket ticket = tickets.at(i);
                // Only active tickets are unsubscribed, which matches the tickets subscribed by
                // listenToActiveTickets.
                if (ticket.isActive())
                {
                    ticket.removeListener(Helpers.wrapThis(this));
                }
            }
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object src)
    {
        if (1 == type)
        {
            // Bit 32 re-subscribes every active ticket and recomputes the rates from the full
            // list.
            if ((code & 32) != 0)
            {
                this.listenToActiveTickets();
                this.updateRates();
            }
            // Bit 32768 carries a single ticket in src. That ticket is subscribed only if history
            // is synced and the ticket is active.
            if (((code & 32768) != 0) && (briroto.getHistoryManager().isSynced()))
            {
                GTicket ticket = (GTicket)src;
                if (ticket.isActive())
                {
                    ticket.addListener(Helpers.wrapThis(this));
                    this.updateRates();
                }
            }
        }
        else if (4 == type)
        {
            // 0x110 tests two bits at once, 0x100 and 0x10; either one triggers a recompute.
            if ((code & 0x110) != 0)
            {
                this.updateRates();
            }
            // Bit 0x80 recomputes at most once per REFRESH_INTERVAL_MS. Example: with
            // lastRefreshTime 100000, an event at 150000 is skipped because 160000 is not below
            // it. An event at 170000 recomputes and moves the window to 170000.
            if (((code & 0x80) != 0) && (this.lastRefreshTime + REFRESH_INTERVAL_MS < briroto.getTime()))
            {
                this.lastRefreshTime = briroto.getTime();
                this.updateRates();
            }
            // Bit 2 drops the listener from the ticket in src.
            if ((code & 2) != 0)
            {
                GTicket ticket = (GTicket)src;
                ticket.removeListener(Helpers.wrapThis(this));
            }
        }
    }

    private void listenToActiveTickets()
    {
        GHistoryManager historyManager = briroto.getHistoryManager();
        GArray<GTicket> tickets = historyManager.getTickets();
        int length = tickets.length();
        for (int i = 0; i < length; ++i)
        {
            GTicket ticket = tickets.at(i);
            if (ticket.isActive())
            {
                ticket.addListener(Helpers.wrapThis(this));
            }
        }
    }

    private void updateRates()
    {
        // maxLong serves as the marker for "no value found" for both minimums.
        long minEta = Platform.maxLong();
        long minExpireTime = Platform.maxLong();
        GHistoryManager historyManager = briroto.getHistoryManager();
        GArray<GTicket> tickets = historyManager.getTickets();
        int length = tickets.length();

        long currentTime = this.briroto.getTime();
        for (int i = 0; i < length; ++i)
        {
            GTicket ticket = tickets.at(i);
            // Inactive tickets are skipped, so every active ticket counts.
            if (ticket.isActive() == false)
            {
                continue;
            }

            long eta = ticket.getEta();
            // Only positive ETAs count, so a zero or negative ETA cannot select the fastest tier.
            if ((eta > 0) && (eta < minEta))
            {
                minEta = eta;
            }

            // Time left is clamped at 0 and then excluded, so expired tickets do not count.
            // Example: expire time 5000 at current time 8000 gives max(0, -3000) = 0, and the
            // ticket is skipped.
            long timeTillExpire= Math.max(0L, ticket.getExpireTime() - currentTime);
            if ((timeTillExpire > 0) && (timeTillExpire < minExpireTime))
            {
                minExpireTime = timeTillExpire;
            }
        }

        // A positive ETA always takes priority over expiry; expiry is used only when no active
        // ticket has a positive ETA.
        if ((minEta == Platform.maxLong()) && (minExpireTime == Platform.maxLong()))
        {
            this.postRate = 120000;
            this.locationRate = 30000;
        }
        else if (minEta < Platform.maxLong())
        {
            setRatesByLifetime(minEta);
        }
        else
        {
            setRatesByExpiry(minExpireTime);
        }
    }

    private void setRatesByLifetime(long eta)
    {
        // ETA tiers with thresholds 3,600,000, 14,400,000 and 28,800,000. Example: an ETA of
        // 7,200,000 falls in the second tier and gives 30000 and 5000.
        if (eta < 1000 * 60 * 60)
        {
            this.postRate = 5000;
            this.locationRate = 1000;
        }
        else if (eta < 1000 * 60 * 60 * 4)
        {
            this.postRate = 30000;
            this.locationRate = 5000;
        }
        else if (eta < 1000 * 60 * 60 * 8)
        {
            this.postRate = 60000;
            this.locationRate = 10000;
        }
        else
        {
            this.postRate = 120000;
            this.locationRate = 30000;
        }
    }

    private void setRatesByExpiry(long timeTillExpire)
    {
        // Expiry tiers with thresholds 3,600,000 and 43,200,000. The last tier, 60000 and 15000,
        // is faster than the no-ticket default.
        if (timeTillExpire < 1000 * 60 * 60)
        {
            this.postRate = 5000;
            this.locationRate = 1000;
        }
        else if (timeTillExpire < 1000 * 60 * 60 * 12)
        {
            this.postRate = 15000;
            this.locationRate = 2000;
        }
        else
        {
            this.postRate = 60000;
            this.locationRate = 15000;
        }
    }

    private GBrirotoPrivate briroto;
    private int postRate;
    private int locationRate;
    private long lastRefreshTime;
    /**
     * The throttle interval for bit 0x80 events, compared against values from briroto.getTime().
     */
    private final static long REFRESH_INTERVAL_MS = 60000L;
}
