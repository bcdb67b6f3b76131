/*
 * Reads one phase's settings from an optional record, using per-field defaults. Each key is read
 * only when present, so a missing key keeps its initializer: visible and picker-enabled default to
 * true, while ETA clearing, chat and routing default to off. A null record leaves every default in
 * place. The getters simply return the resulting fields.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GPhaseConfig;

/**
 * Briroto EnRoute Phase Config.
 * This should only be used internally by the EnRoute library.
 */
class PhaseConfig implements GPhaseConfig
{
    public PhaseConfig(GPrimitive phase)
    {
        // Handle missing phase specification

        if (phase == null) {
            // A null phase returns at once, so every field keeps its declared default. For
            // example, isVisible is true and getEtaQueryPeriod is 60000.
            return;
        }

        // Parse

        if (phase.hasKey(H.str("visible"))) {
            _visible = phase.getBool(H.str("visible"));
        }
        if (phase.hasKey(H.str("visibility"))) {
            _visibility = phase.getString(H.str("visibility"));
        }
        if (phase.hasKey(H.str("clear_eta"))) {
            _clearEta = phase.getBool(H.str("clear_eta"));
        }
        if (phase.hasKey(H.str("picker_enabled"))) {
            _enabledInFlow = phase.getBool(H.str("picker_enabled"));
        }
        if (phase.hasKey(H.str("routing"))) {
            // The flag records that a routing section exists at all, even one with enabled false.
            // This lets callers tell "routing switched off" from "no routing settings".
            _hasRoutingConfiguration = true;
            GPrimitive routing = phase.get(H.str("routing"));
            // Once a routing section exists, its enabled key is read directly, without a hasKey
            // check.
            _routingEnabled = routing.getBool(H.str("enabled"));
            if (_routingEnabled) {
                // The profile is read only when routing is enabled, so a disabled section leaves
                // _routingProfile null. Example: routing {enabled:false} gives
                // hasRoutingConfiguration true, isRoutingEnabled false and a null profile.
                _routingProfile = routing.get(H.str("profile"));
            }
            if (routing.hasKey(H.str("eta_update_interval"))) {
                // Overrides the 60000 default only when eta_update_interval is given.
                _etaQueryPeriod = routing.getLong(H.str("eta_update_interval"));
            }
        }
        if (phase.hasKey(H.str("chat_enabled"))) {
            _chatEnabled = phase.getBool(H.str("chat_enabled"));
        }
        GPrimitive metadata = phase.get(H.str("metadata"));
        if (metadata != null) {
            // Replaces the default empty vector with the record's array. Without a metadata key,
            // getMetadata returns an empty vector rather than null.
            _metadata = metadata.getArray();
        }
    }

    @Override
    public boolean isVisible()
    {
        return _visible;
    }

    @Override
    public String getVisibility()
    {
        return _visibility;
    }

    @Override
    public boolean shouldClearEta()
    {
        return _clearEta;
    }

    @Override
    public boolean enabledInFlow()
    {
        return _enabledInFlow;
    }

    @Override
    public boolean isChatEnabled()
    {
        return _chatEnabled;
    }

    @Override
    public GArray<GPrimitive> getMetadata()
    {
        return _metadata;
    }

    @Override
    public boolean hasRoutingConfiguration()
    {
        return _hasRoutingConfiguration;
    }

    @Override
    public boolean isRoutingEnabled()
    {
        return _routingEnabled;
    }

    @Override
    public GPrimitive getRoutingProfile()
    {
        return _routingProfile;
    }

    @Override
    public long getEtaQueryPeriod()
    {
        return _etaQueryPeriod;
    }

    private boolean _visible = true;
    private String _visibility = null;
    private boolean _clearEta = false;
    private boolean _enabledInFlow = true;
    private GArray<GPrimitive> _metadata = new GVector<GPrimitive>();
    private boolean _hasRoutingConfiguration = false;
    private boolean _routingEnabled = false;
    private boolean _chatEnabled = false;
    private GPrimitive _routingProfile = null;
    /**
     * Used whenever no routing section, or no eta_update_interval inside one, was supplied.
     */
    private long _etaQueryPeriod = 60000L;
}
