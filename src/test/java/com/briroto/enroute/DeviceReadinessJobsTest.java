/*
 * Checks the readiness calls of EnRoutePlugin and the battery-optimisation flow of DozePlugin by
 * changing the device through Robolectric shadows and reading the plug-ins' answer lines. The
 * tests set permissions, the PowerManager exemption, Build.MANUFACTURER or a started service, then
 * call the plug-in again and compare; array() and body() turn a result line into JSON. Anything
 * that would outlast a test is put back: the built BrirotoService in the @After method, the
 * manufacturer in a finally block.
 */
package com.briroto.enroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.briroto.android.hal.BrirotoService;
import com.briroto.harness.EnRouteJobTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The readiness checks the app runs before it lets the agent work, and the battery-optimisation
 * exemption it asks for.
 */
public class DeviceReadinessJobsTest extends EnRouteJobTest
{
    /**
     * The Robolectric application, whose shadow grants permissions and records the services
     * started.
     */
    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Set only when a test builds the service; stopService destroys it so it does not carry into
     * the next test.
     */
    private ServiceController<BrirotoService> _service;

    @After
    public void stopService()
    {
        if (null != _service)
            _service.destroy();
    }

    private static JSONArray array(String resultLine) throws Exception
    {
        // The array comes as a quoted string literal after the status, so the substring starts at
        // the first quote and JSONTokener unescapes it before parsing; e.g. OK keep=false
        // "[{\"id\":\"x\"}]" gives [{"id":"x"}]. The callback id and the status must hold no
        // quote.
        String literal = resultLine.substring(resultLine.indexOf('"'));
        return new JSONArray((String) new JSONTokener(literal).nextValue());
    }

    @Test
    public void readinessReportsFollowTheDevice() throws Exception
    {
        // nothing to report on before the SDK runs; the Play services check answers with Google's own status
        host.await(call("EnRoutePlugin syncHealthReport []"), "Error keep=false \"failed\"", 5);
        // Both network checks answer true before login.
        host.await(call("EnRoutePlugin checkIsNetworkConstrained []"), "OK keep=false true", 5);
        host.await(call("EnRoutePlugin checkCellularDataAvailable []"), "OK keep=false true", 5);
        // Left pending here and checked near the end, with a ten-second wait.
        String accuracy = call("EnRoutePlugin checkGoogleLocationAccuracy []");
        JSONArray channels = array(host.await(call("EnRoutePlugin syncNotificationChannelReport []"), "OK", 5));
        // Before the SDK's service has run, only the plug-in's own channel is reported.
        assertEquals(1, channels.length());
        assertEquals("briroto_enroute_channel", channels.getJSONObject(0).getString("id"));

        // the battery-optimisation exemption: asked for, granted by the user, answered on return
        host.await(call("DozePlugin isDozeWhiteListed []"), "OK keep=false false", 5);
        // This call stays open until onActivityResult reaches the plug-in.
        String doze = call("DozePlugin showDozeWhitelistDialogIfNeeded []");
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.intent.getAction());
        assertEquals("package:" + _app.getPackageName(), asked.intent.getDataString());
        // The exemption is granted in the PowerManager shadow before the result is delivered,
        // because the answer reads the state at return.
        shadowOf((PowerManager) _app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(_app.getPackageName(), true);
        // The request code comes from the recorded intent, so the plug-in matches the result to
        // its own request.
        host.pluginManager.getPlugin("DozePlugin").onActivityResult(asked.requestCode, Activity.RESULT_OK, null);
        host.await(doze, "OK keep=false true", 5);
        // Already exempt, a second request answers true.
        host.await(call("DozePlugin showDozeWhitelistDialogIfNeeded []"), "OK keep=false true", 5);
        host.await(accuracy, "Error keep=false \"Status code: 17\"", 10);

        // logged in, the report reads the device's settings
        String events = login("alice", "alice-pass");
        // Scans from the first result on, so an event 16 that arrived during login still counts.
        awaitFrom(0, events, 20, q("{'events':16,"));
        JSONObject report = body(host.await(call("EnRoutePlugin syncHealthReport []"), "OK", 5));
        assertFalse(report.getBoolean("isLoginNeeded"));
        assertTrue(report.getBoolean("sharingCompliance"));
        assertTrue(report.getBoolean("batteryOptimization"));
        assertEquals(1, report.getLong("locationAuth"));
        assertEquals(3, report.getLong("notificationAuth"));
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        report = body(host.await(call("EnRoutePlugin syncHealthReport []"), "OK", 5));
        // Granting the location permissions moves locationAuth from 1 to 2.
        assertEquals(2, report.getLong("locationAuth"));
        assertEquals(0, report.getLong("locationAccuracy"));

        // once the system runs the SDK's service, its channels are reported too
        _service = Robolectric.buildService(BrirotoService.class, shadowOf(_app).getNextStartedService()).create().startCommand(0, 1);
        channels = array(host.await(call("EnRoutePlugin syncNotificationChannelReport []"), "OK", 5));
        assertEquals(4, channels.length());
    }

    @Test
    public void sharingIsCompliantOnlyWithAFix() throws Exception
    {
        // Granted before login, so the device's fixes are used when the task starts.
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String events = loginWithTasks("alice", "alice-pass");
        call("EnRoutePlugin startTask [42]");
        awaitFrom(0, events, 20, q("{'events':64,'listener':2"));
        JSONObject report = body(host.await(call("EnRoutePlugin syncHealthReport []"), "OK", 5));
        // No fix yet, so sharing is not compliant.
        assertFalse(report.getBoolean("sharingCompliance"));

        // After one fix the same report turns compliant.
        call("location 47.61 -122.33");
        report = body(host.await(call("EnRoutePlugin syncHealthReport []"), "OK", 5));
        assertTrue(report.getBoolean("sharingCompliance"));
    }

    @Test
    public void someMakersGetAnExplanationFirst() throws Exception
    {
        String maker = Build.MANUFACTURER;
        // Build.MANUFACTURER is a static final field, so it is set by reflection and restored in
        // the finally block for the tests that follow.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try
        {
            // the app's name is in the explanation; OK leads to the list of all apps
            String doze = call("DozePlugin showDozeWhitelistDialogIfNeeded []");
            // For this maker the plug-in first shows an explanation dialog instead of asking for
            // the exemption.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains("select Briroto EnRoute in the list"));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted before the started activity is read.
            host.idle();
            ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
            // The general list of apps, not the request for this package.
            assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, asked.intent.getAction());
            // back without a change: the answer is the state as it is
            host.pluginManager.getPlugin("DozePlugin").onActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
            host.await(doze, "OK keep=false false", 5);

            // dismissing the explanation answers at once
            doze = call("DozePlugin showDozeWhitelistDialogIfNeeded []");
            // Cancelling starts no activity and answers with the current state, false here.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            host.idle();
            host.await(doze, "OK keep=false false", 5);
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }
}
