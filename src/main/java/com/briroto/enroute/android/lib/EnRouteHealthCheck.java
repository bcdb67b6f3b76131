/*
 * Builds health reports for the en-route manager: one with a login-needed flag and one with a
 * sharing-compliance flag, each wrapped as a primitive boolean. After stop clears the manager,
 * both reports fall back to defaults: login not needed, and compliant.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHealthReport;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GEnRouteManager;

class EnRouteHealthCheck implements GEnRouteHealthCheckPrivate {

    private GEnRouteManagerPrivate _enRouteManager;
    public EnRouteHealthCheck(GEnRouteManager enRouteManager) {
        _enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
    }

    @Override
    public void stop() {
        _enRouteManager = null;
    }

    @Override
    public GArray<GHealthReport> getEnRouteHealthReport() {
        // Reports are added in a fixed order: login state first, then sharing compliance.
        GVector<GHealthReport> enRouteHealthReports = new GVector<GHealthReport>();
        enRouteHealthReports.addElement(checkLoggedInState());
        enRouteHealthReports.addElement(checkSharingCompliance());

        return enRouteHealthReports;
    }

    @Override
    public GHealthReport checkLoggedInState() {
        boolean isLoginNeeded = false;
        // The field is read into a local once, so the null check and the call use the same
        // reference even if stop clears the field in between.
        GEnRouteManagerPrivate enRouteManager = _enRouteManager;
        if (enRouteManager != null) {
            isLoginNeeded = enRouteManager.isLoginNeeded();
        }

        // The value is true when login is needed, despite the report name.
        GPrimitive loggedInStateData = CoreFactory.createPrimitive(isLoginNeeded);
        return BrirotoFactory.createHealthReport(Helpers.staticString("logged_in_state"), loggedInStateData);
    }

    @Override
    public GHealthReport checkSharingCompliance() {
        // Defaults to compliant when there is no manager or Briroto instance to inspect.
        boolean isCompliant = true;

        GEnRouteManagerPrivate enRouteManager = _enRouteManager;
        if (enRouteManager != null) {
            GBriroto briroto = enRouteManager.getBriroto();
            if (briroto != null) {
                boolean isAnyTicketInROR = briroto.getHistoryManager().anyActive();
                int locationState = briroto.getLocationManager().getLocationState();

                // Non-compliant only when some history entry is active and the location state is
                // not 3, the code that DiagnosticsCollector labels "acquired". With nothing
                // active, any location state counts as compliant.
                isCompliant = !isAnyTicketInROR || locationState == 3;
            }
        }

        GPrimitive sharingComplianceData = CoreFactory.createPrimitive(isCompliant);
        return BrirotoFactory.createHealthReport(Helpers.staticString("sharing_compliance"), sharingComplianceData);
    }
}
