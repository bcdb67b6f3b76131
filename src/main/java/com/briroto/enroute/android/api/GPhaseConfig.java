package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Container for pickup phase specific settings.
 */
public interface GPhaseConfig extends GCommon
{
    /**
     * The visibility of this phase.
     * @return visibility
     */
    String getVisibility();

    /**
     * How often the ETA is queried in this phase.
     * @return period in milliseconds
     */
    long getEtaQueryPeriod();

    /**
     * Whether ETA data should be cleared in this phase.
     * @return clear state
     */
    boolean shouldClearEta();

    /**
     * Routing profile information.
     * @return profile or null
     */
    GPrimitive getRoutingProfile();

    /**
     * True if chat is enabled for this pickup phase
     * @return chat enable state
     */
    boolean isChatEnabled();

    /**
     * Whether routing is enabled
     * @return enable state
     */
    boolean isRoutingEnabled();

    /**
     * Indicates whether there is routing configuration available
     * @return configuration status
     */
    boolean hasRoutingConfiguration();

    /**
     * True if phase should be shown in phase pickers
     * @return visible state
     */
    boolean isVisible();

    /**
     * True if phase is configured to be enabled in the phase picker
     * @return enable state
     */
    boolean enabledInFlow();

    /**
     * Metadata keys associated with this phase.
     * @return list of metadata
     */
    GArray<GPrimitive> getMetadata();
}
