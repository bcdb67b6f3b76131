/*
 * Answers routing questions for a ticket by first working out the ticket's phase name and then
 * looking that name up in the organization configuration's phase config map. The phase comes from
 * the ticket's "phase" property when present, otherwise from the task reached through the ticket's
 * operation via the task manager. Each public query falls back to a fixed default when no phase or
 * no phase config is found, and the ETA interval also falls back to the organization-wide period.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GRoutingConfigProvider;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GPhaseConfig;
import com.briroto.enroute.android.api.GTask;

/**
 * Routing Configuration Provider class which implements a routing profile provider. 
 */
class RoutingConfigProvider implements GRoutingConfigProvider {
    public RoutingConfigProvider(GEnRouteManagerPrivate enRouteManager) {
        _enRouteManager = enRouteManager;
    }

    @Override
    public boolean isRoutingEnabledForTicket(GTicket ticket) {
        String phase = getPhaseForTicket(ticket);
        if (null != phase) {
            GPhaseConfig phaseConfig = getPhaseConfigForPhase(phase);
            if (null != phaseConfig) {
                return phaseConfig.isRoutingEnabled();
            }
        }
        // With no phase, or no config for that phase, routing is reported as enabled.
        return true;
    }

    @Override
    public GPrimitive getDirectionsProviderForTicket(GTicket ticket) {
        String phase = getPhaseForTicket(ticket);
        if (null != phase) {
            GPhaseConfig phaseConfig = getPhaseConfigForPhase(phase);
            if (null != phaseConfig) {
                return phaseConfig.getRoutingProfile();
            }
        }
        return null;
    }

    @Override
    public long getEtaIntervalForTicket(GTicket ticket) {
        String phase = getPhaseForTicket(ticket);
        if (null != phase) {
            GPhaseConfig phaseConfig = getPhaseConfigForPhase(phase);
            if (null != phaseConfig) {
                // A phase period of 60000 is treated as not overriding and falls through to the
                // organization value; e.g. phase 30000 returns 30000, while phase 60000 with
                // organization 45000 returns 45000.
                if (60000L != phaseConfig.getEtaQueryPeriod()) {
                    return phaseConfig.getEtaQueryPeriod();
                }
            }
        }

        long etaInterval = _enRouteManager.getOrganization().getConfig().getEtaQueryPeriod();
        if (60000L != etaInterval) {
            return etaInterval;
        } else {
            // When both the phase and the organization values are 60000, the result is -1 rather
            // than 60000.
            return -1L;
        }
    }

    @Override
    public boolean hasRoutingConfig(GTicket ticket) {
        String phase = getPhaseForTicket(ticket);
        if (null != phase) {
            GPhaseConfig phaseConfig = getPhaseConfigForPhase(phase);
            if (null != phaseConfig) {
                return phaseConfig.hasRoutingConfiguration();
            }
        }
        return false;
    }

    /**
     * Get the phase for a particular ticket.
     * @param ticket
     * @return
     */
    private String getPhaseForTicket(GTicket ticket) {
        // An explicit phase property on the ticket takes precedence over the phase of its linked
        // task.
        GPrimitive phase = ticket.getProperty(0L, Helpers.staticString("phase"));
        if (null != phase) {
            return phase.getString();
        } else {
            GTask task = getTaskForTicket(ticket);
            if (null != task) {
                return task.getPhase();
            }
        }
        return null;
    }

    /**
     * Get the phase configuration for a phase name.
     * @param phaseName
     * @return
     */
    private GPhaseConfig getPhaseConfigForPhase(String phaseName) {
        // Returns null when the map has no entry for the name, which every caller treats as no
        // config.
        return _enRouteManager.getOrganization().getConfig().getPhaseConfigMap().get(phaseName);
    }

    /**
     * Find the task corresponding to the ticket.
     * @param ticket
     * @return
     */
    private GTask getTaskForTicket(GTicket ticket) {
        GOperation operation = _enRouteManager.getTaskManager().findOperationByTicket(ticket);
        // With no operation for the ticket there is no task, so the phase lookup also ends in
        // null.
        if (null != operation) {
            return _enRouteManager.getTaskManager().findTaskById(operation.getTaskId());
        }
        return null;
    }

    private GEnRouteManagerPrivate _enRouteManager;
}
