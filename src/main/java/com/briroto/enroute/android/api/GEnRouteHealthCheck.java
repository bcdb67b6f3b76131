package com.briroto.enroute.android.api;

import com.briroto.android.api.GHealthReport;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A container representing health information about the sdk.
 */
public interface GEnRouteHealthCheck extends GCommon
{
    /**
     * Checks and returns a health report about the logged in state.
     * @return the report
     */
     GHealthReport checkLoggedInState();

    /**
     * Checks and returns a health report about the location sharing compliance.
     * @return the report
     */
    GHealthReport checkSharingCompliance();

    /**
     * Returns an aggregate health report for the sdk.
     * @return the array of reports
     */
    GArray<GHealthReport> getEnRouteHealthReport();
}
