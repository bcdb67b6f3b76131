package com.briroto.android.lib;

import com.briroto.android.api.GRoutingConfigProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.Helpers;

/**
 * Class which implements routing rate calculator for Briroto
 */
class RoutingRateCalculatorImpl implements GRoutingRateCalculatorPrivate
{
    private GBrirotoPrivate briroto;

    /**** RoutingRateCalculatorImpl ****/

    public RoutingRateCalculatorImpl()
    {
    }

    /**** Private Methods *****/
    
    private long etaRateInterval(GTicket ticket)
    {
        // The value is picked by ETA band. An ETA of zero or less falls back to one minute.
        // Example: 45 minutes left gives 3 minutes.
        long ret = 60L*1000;
        long eta = ticket.getEta();
        if (eta <= 0L)
        {
            ret = 60L*1000;
        }
        else if (eta <= 15L*60*1000) // within first 15 minutes
        {
            ret = 60L*1000;
        }
        else if (eta <= 30L*60*1000) // within first half hour
        {
            ret = 2L*60*1000;
        }
        else if (eta <= 60L*60*1000) // within first hour
        {
            ret = 3L*60*1000;
        }
        else if (eta <= 120L*60*1000) // within first 2 hours
        {
            ret = 5L*60*1000;
        }
        else if (eta <= 8L*60*60*1000) // within first 8 hours
        {
            ret = 10L*60*1000;
        }
        else
        {
            ret = 30L*60*1000;
        }
        return ret;
    }

    private long configuredEtaInterval(GTicket ticket)
    {
        // One minute when stopped or when no routing config provider is set.
        long interval = 60 * 1000;
        if (null == briroto)
        {
            return interval;
        }
        GRoutingConfigProvider provider = briroto.getDirectionsManager().getRoutingConfigProvider();
        if (null != provider)
        {
            interval = provider.getEtaIntervalForTicket(ticket);
        }
        return interval;
    }

    /**** GRoutingRateCalculator ****/

    @Override
    public float getRoutingDistanceFilterForTicket(GTicket ticket)
    {
        // Bands match those of etaRateInterval (480 minutes is 8 hours). A null ticket or an ETA
        // of zero or less gets the tightest filter, 150.
        if (ticket == null) { return 150.0f; }
        long eta = ticket.getEta();
        if (eta <= 0L)
        {
            return 150.0f;
        }
        else if (eta <= 15L*60*1000L) // within the first 15 minutes
        {
            return 150.0f;
        }
        else if (eta <= 30L*60*1000L) // within the first 30 minutes
        {
            return 250.0f;
        }
        else if (eta <= 60L*60*1000L) // within the first hour
        {
            return 500.0f;
        }
        else if (eta <= 120L*60*1000L) // within the first two hours
        {
            return 1000.0f;
        }
        else if (eta <= 480L*60*1000L) // within the first eight hours
        {
            return 3000.0f;
        }
        else
        {
            return 5000.0f;
        }
    }
    
    @Override
    public long getRoutingRateForTicket(GTicket ticket)
    {
        if (ticket == null) { return 60*1000; }
        long eta = etaRateInterval(ticket);
        long configured = configuredEtaInterval(ticket);
        // The result is the largest of the table value, the provider interval and the configured
        // minimum. Example: table 2 minutes, provider 1 minute and minimum 5 minutes give 5
        // minutes. A non-null ticket needs start() to have run, since the minimum is read from
        // briroto.
        if (configured > eta)
        {
            eta = configured;
        }
        // Update rate should never be less than configured min.
        long minUpdateInterval = briroto.getConfig().getEtaUpdateInterval();
        if (minUpdateInterval > eta)
        {
            eta = minUpdateInterval;
        }
        Helpers.log(1, "RoutingRateCalculator rate: " + Helpers.toString(eta));
        return eta;
    }
    
    /**** GRoutingRateCalculatorPrivate ****/

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
    }

    @Override
    public void stop()
    {
        this.briroto = null;
    }
}
