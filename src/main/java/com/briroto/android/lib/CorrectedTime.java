package com.briroto.android.lib;

import com.briroto.android.hal.Concurrent;

/**
 * The device clock corrected by the bias to the server clock. The bias is taken from the time
 * the server reports with each answer. It also counts the switches between active and passive
 * since the platform started.
 */
class CorrectedTime implements GCorrectedTime
{
    public CorrectedTime()
    {
        _bias = 0;
        _biasSet = false;
        _platformStartTime = Concurrent.getTime();
        _lastStateChangeTime = _platformStartTime;
        _stateChangesCount = 0;
    }

    public void start()
    {
        _platformStartTime = Concurrent.getTime();
        _lastStateChangeTime = _platformStartTime;
        _stateChangesCount = 0;
    }

    public void stop()
    {
        // The bias of a stopped platform may be out of date by the next start.
        flushBiasSetFlag();
    }

    /**
     * Records a switch between active and passive.
     */
    public void stateChanged()
    {
        _lastStateChangeTime = Concurrent.getTime();
        ++_stateChangesCount;
    }

    @Override
    public long getTime()
    {
        return Concurrent.getTime() + _bias;
    }

    @Override
    public void setServerTime(long serverTime)
    {
        // The answer is a little older than now; the bias errs by the time it spent in transit.
        _bias = serverTime - Concurrent.getTime();
        _biasSet = true;
    }

    @Override
    public boolean isBiasSet()
    {
        return _biasSet;
    }

    /**
     * The bias is kept, but the next server time counts as the first one again (after the device
     * clock has jumped).
     */
    @Override
    public void flushBiasSetFlag()
    {
        _biasSet = false;
    }

    @Override
    public long getPlatformStartTime()
    {
        return _platformStartTime;
    }

    @Override
    public long getLastStateChangeTime()
    {
        return _lastStateChangeTime;
    }

    @Override
    public int getStateChangesCount()
    {
        return _stateChangesCount;
    }

    private long    _bias;
    private boolean _biasSet;
    private long    _platformStartTime;
    private long    _lastStateChangeTime;
    private int     _stateChangesCount;
}
