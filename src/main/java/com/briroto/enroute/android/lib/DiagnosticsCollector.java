/*
 * Collects diagnostics events, keeps them in local storage, and uploads them in batches. The check
 * methods compare the current location, permission, location-services, accuracy,
 * battery-optimization and push values against cached ones, and log an event only when a value
 * changes. logEvent wraps the payload with app, cluster, process and code fields, then hands it to
 * logItem. logItem appends the event to the stored list, capped at 200 entries plus one truncation
 * marker, and then uploads at once or after a 5-second delay. Each upload empties storage first,
 * and DiagnosticsUploadTask merges the batch back if the call fails. start must run before
 * anything is logged; stop cancels any pending upload.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.GLocationManagerPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.enroute.android.api.GEnRouteManager;

class DiagnosticsCollector implements GDiagnosticsCollectorPrivate {
    /**
     * NOT_DETERMINED is only the starting value, because checkLocationState always maps to IGNORED
     * or ENFORCED. So the first check that finds a battery manager always logs an event.
     */
    private static final int BATTERY_OPTIMIZATION_NOT_DETERMINED = 0;
    private static final int BATTERY_OPTIMIZATION_IGNORED = 1;
    private static final int BATTERY_OPTIMIZATION_ENFORCED = 2;

    private GEnRouteManagerPrivate _enRouteManager;
    private GLocationManagerPrivate _locationManager;
    private GNetworkManager _networkManager;
    /**
     * Last reported values used for change detection. The defaults are the codes that map to
     * "unknown" (state 1, permission 0, push 1) or "full" (accuracy 0), so a first check that
     * reads these same codes logs nothing.
     */
    private int _locationState = 1;
    private int _locationPermission = 0;
    private int _batteryOptimizationStatus = BATTERY_OPTIMIZATION_NOT_DETERMINED;
    private int _accuracyAuth = 0;
    private int _pushAvailability = 1;
    /**
     * Starts null, so the first checkLocationState compares null against the computed label and
     * normally logs it.
     */
    private String _isLocationServicesEnabledString;
    private GStorageUnit _storage;
    private GHandler _handler;
    private Runnable _uploadRunnable;
    /**
     * Created in the constructor and never cleared by stop, so setVersion works before start and
     * its entries build up across restarts and are reused by every logVersionInformation call.
     */
    private GPrimitive _versionsStore;
    /**
     * Gates the check, log and failed-upload paths; while it is false, events are dropped rather
     * than queued.
     */
    private boolean _started;

    public DiagnosticsCollector() {
        _started = false;
        _versionsStore = CoreFactory.createPrimitive(2);
    }

    @Override
    public boolean start(GEnRouteManager enRouteManager, GContextHolder contextHolder) {
        _started = true;
        _enRouteManager = (GEnRouteManagerPrivate)enRouteManager;
        _storage = CoreFactory.createStorage(contextHolder.getContext(), StringLookup.lookup("diagnostics"));
        _handler = LibFactory.createHandler();
        _uploadRunnable = new UploadRunnable(Helpers.wrapThis(this));
        return true;
    }

    @Override
    public void stop() {
        _started = false;
        if (_handler != null) {
            cancelScheduledUpload();
        }
        _enRouteManager = null;
        _storage = null;
        _handler = null;
        _uploadRunnable = null;
    }

    @Override
    public void checkLocationState() {
        if (!_started) {
            return;
        }

        // The location manager is fetched lazily on first use and then cached for later checks.
        if (_locationManager == null) {
            _locationManager = (GLocationManagerPrivate)_enRouteManager.getBriroto().getLocationManager();
        }

        int newState = _locationManager.getLocationState();
        if (newState != _locationState) {
            // location state changed, log event
            logLocationStateChange(newState);
            _locationState = newState;
        }

        int newPermission = _locationManager.getLocationPermission();
        if (_locationPermission != newPermission) {
            // location permission changed, log event
            _locationPermission = newPermission;
            logLocationPermission(newPermission);
        }

        GLocationProvider provider = _locationManager.getLocationProvider();
        String isLocationServicesEnabled = null;
        // When there is no provider, a distinct label is reported so that a missing provider is
        // not confused with services that are switched off.
        if(provider != null) {
            isLocationServicesEnabled = provider.isLocationServicesEnabled() ? StringLookup.lookup("enabled") : StringLookup.lookup("disabled");
        } else {
            isLocationServicesEnabled = StringLookup.lookup("provider_not_started");
        }
        if(!Helpers.safeEquals(_isLocationServicesEnabledString, isLocationServicesEnabled)) {
            // device location services switch changed, log event
            _isLocationServicesEnabledString = isLocationServicesEnabled;
            logLocationServicesEnabled(isLocationServicesEnabled);
        }

        GBatteryManager batteryManager = _enRouteManager.getBriroto().getBatteryManager();
        // Without a battery manager the cached status is left as it is, and no event is logged.
        if (batteryManager != null) {
            int newBatteryOptimizationStatus = batteryManager.isBatteryOptimizationIgnored() ? BATTERY_OPTIMIZATION_IGNORED : BATTERY_OPTIMIZATION_ENFORCED;
            if (_batteryOptimizationStatus != newBatteryOptimizationStatus) {
                // battery optimization status changed, log event
                _batteryOptimizationStatus = newBatteryOptimizationStatus;
                logBatteryOptimization(newBatteryOptimizationStatus);
            }
        }
    }

    @Override
    public void checkLocationAccuracyAuth() {
        if (!_started) {
            return;
        }

        if (_locationManager == null) {
            _locationManager = (GLocationManagerPrivate)_enRouteManager.getBriroto().getLocationManager();
        }

        int newAuth = _locationManager.getLocationAccuracyAuthorization();
        if (newAuth != _accuracyAuth) {
            logLocationAccuracyAuthChange(newAuth);
            _accuracyAuth = newAuth;
        }
    }

    @Override
    public void checkPushAvailability() {
        if (!_started) {
            return;
        }
        if (_networkManager == null) {
            _networkManager = _enRouteManager.getBriroto().getNetworkManager();
        }

        int newAvailability = _networkManager.getPushAvailability();
        if (newAvailability != _pushAvailability) {
            // push availability changed, report this change
            logPushAvailabilityChange(newAvailability);
            _pushAvailability = newAvailability;
        }
    }

    @Override
    public void setVersion(String key, String version) {
        _versionsStore.put(key, version);
    }

    private void logLocationStateChange(int newState) {
        GPrimitive data = CoreFactory.createPrimitive(2);
        String state = locationStateToString(newState);
        data.put(StringLookup.lookup("state"), state);
        logEvent(StringLookup.lookup("telemetry"),
                 StringLookup.lookup("app_location_settings"),
                 StringLookup.lookup("enroute_sdk"),
                 StringLookup.lookup("enroute_sdk"),
                 data, true);
    }

    /**
     * Codes outside 1–4 fall back to "unknown", the same label as code 1.
     */
    private String locationStateToString(int state) {
        switch (state) {
            case 1:
                return StringLookup.lookup("unknown");
            case 2:
                return StringLookup.lookup("denied");
            case 3:
                return StringLookup.lookup("acquired");
            case 4:
                return StringLookup.lookup("error");
            default:
                return StringLookup.lookup("unknown");
        }
    }
    
    private void logLocationAccuracyAuthChange(int newAuth) {
        GPrimitive data = CoreFactory.createPrimitive(2);
        String auth = accuracyAuthToString(newAuth);
        data.put(StringLookup.lookup("accuracyAuth"), auth);
        logEvent(StringLookup.lookup("telemetry"), 
                 StringLookup.lookup("app_location_accuracy"), 
                 StringLookup.lookup("enroute_sdk"), 
                 StringLookup.lookup("enroute_sdk"), 
                 data, true);
    }

    /**
     * Only 0 and 1 have labels; any other code reports "unknown".
     */
    private String accuracyAuthToString(int auth) {
        switch (auth) {
            case 0:
                return StringLookup.lookup("location_acc_full");
            case 1:
                return StringLookup.lookup("location_acc_reduced");
        }
        
        return StringLookup.lookup("unknown");
    }

    private void logLocationPermission(int newPermission) {
        GPrimitive data = CoreFactory.createPrimitive(2);
        String permission = locationPermissionToString(newPermission);
        data.put(StringLookup.lookup("loc_permission"), permission);
        logEvent(StringLookup.lookup("telemetry"), 
                 StringLookup.lookup("app_location_permission"), 
                 StringLookup.lookup("enroute_sdk"), 
                 StringLookup.lookup("enroute_sdk"), 
                 data, true);
    }

    /**
     * Codes 0 and any unlisted value both map to the unknown-permission label.
     */
    private String locationPermissionToString(int permission) {
        switch (permission) {
            case 0:
                return StringLookup.lookup("loc_permission_unknown");
            case 3:
                return StringLookup.lookup("loc_permission_always");
            case 2:
                return StringLookup.lookup("loc_permission_while_in_use");
            case 1:
                return StringLookup.lookup("loc_permission_disabled");
        }

        return StringLookup.lookup("loc_permission_unknown");
    }

    private void logLocationServicesEnabled(String isLocationServicesEnabled) {
        GPrimitive data = CoreFactory.createPrimitive(2);
        data.put(StringLookup.lookup("loc_services"), isLocationServicesEnabled);
        logEvent(StringLookup.lookup("telemetry"),
                 StringLookup.lookup("device_location_services"),
                 StringLookup.lookup("enroute_sdk"),
                 StringLookup.lookup("enroute_sdk"),
                 data,
                 true);
    }

    private void logBatteryOptimization(int batteryOptimizationStatus) {
        GPrimitive data = CoreFactory.createPrimitive(2);
        String status = batteryOptimizationToString(batteryOptimizationStatus);
        data.put(StringLookup.lookup("battery_optimization"), status);
        logEvent(StringLookup.lookup("telemetry"),
                 StringLookup.lookup("app_battery_optimization"),
                 StringLookup.lookup("enroute_sdk"),
                 StringLookup.lookup("enroute_sdk"),
                 data, true);
    }

    /**
     * NOT_DETERMINED, or any other value, reports optimization_unknown.
     */
    private String batteryOptimizationToString(int status) {
        switch (status) {
            case BATTERY_OPTIMIZATION_IGNORED:
                return StringLookup.lookup("optimization_ignored");
            case BATTERY_OPTIMIZATION_ENFORCED:
                return StringLookup.lookup("optimization_enforced");
        }

        return StringLookup.lookup("optimization_unknown");
    }

    private void logPushAvailabilityChange(int availability) {
        GPrimitive data = CoreFactory.createPrimitive(2);
        String pushState = pushAvailabilityToString(availability);
        data.put(StringLookup.lookup("state"), pushState);
        logEvent(StringLookup.lookup("telemetry"), 
                StringLookup.lookup("app_push_settings"),
                StringLookup.lookup("enroute_sdk"),
                StringLookup.lookup("enroute_sdk"),
                data, true);
    }

    /**
     * Codes 1–4 have labels; anything else reports "unknown".
     */
    private String pushAvailabilityToString(int availability) {
        switch (availability) {
            case 1:
                return StringLookup.lookup("unknown");
            case 2:
                return StringLookup.lookup("unavailable");
            case 3:
                return StringLookup.lookup("available");
            case 4:
                return StringLookup.lookup("denied");
        }

        return StringLookup.lookup("unknown");
    }

    @Override
    public void logVersionInformation() {
        GPrimitive data = CoreFactory.createPrimitive(2);
        GPrimitive os = CoreFactory.createPrimitive(2);
        os.put(StringLookup.lookup("name"), Platform.getOsName());
        os.put(StringLookup.lookup("version"), Platform.getOsVersion());
        data.put(StringLookup.lookup("os"), os);
        
        _versionsStore.put(StringLookup.lookup("core-sdk"), _enRouteManager.getBriroto().getApiVersion());
        _versionsStore.put(StringLookup.lookup("enroute-sdk"), _enRouteManager.getSdkVersion());
        
        data.put(StringLookup.lookup("versions"), _versionsStore);

        logEvent(StringLookup.lookup("telemetry"), StringLookup.lookup("app_info"), StringLookup.lookup("enroute_sdk"), StringLookup.lookup("enroute_sdk"), data, true);
    }

    @Override
    public void logEvent(String type, String code, String app, String cluster, GPrimitive data, boolean immediateUpload) {
        if (!_started) {
            return;
        }

        GPrimitive item = CoreFactory.createPrimitive(2);
        item.put(StringLookup.lookup("app"), app);
        item.put(StringLookup.lookup("cluster"), cluster);
        item.put(StringLookup.lookup("process"), _enRouteManager.getProcessId());
        item.put(StringLookup.lookup("event_type"), type);
        item.put(StringLookup.lookup("code"), code);
        item.put(StringLookup.lookup("data"), data);
        logItem(item, immediateUpload);
    }

    @Override
    public void logItem(GPrimitive item, boolean immediateUpload) {
        if (!_started) {
            return;
        }

        getPersistedItems();
        persistItem(item);

        if (immediateUpload) {
            // send all persisted items right away
            cancelScheduledUpload();
            attemptUpload();
        } else {
            scheduleUpload();
        }
    }

    private void persistItem(GPrimitive item) {
        GPrimitive persistedItems = getPersistedItems();
        persistItemCore(persistedItems, item);
        _storage.save(persistedItems);
    }

    private void persistItemCore(final GPrimitive persistedItems, GPrimitive item) {
        // The cap counts stored entries. For example, at 199 the item is appended to make 200; at
        // 200 a truncation marker is appended instead of the item, giving 201; at 201 or more new
        // items are silently dropped until an upload clears storage.
        final int maxItems = 200;
        final int currentCount = persistedItems.size();
        if (currentCount > maxItems) {
            return;
        }
        // we reached the maximum number of diagnostics items persisted
        else if (currentCount == maxItems) {
            final GPrimitive diagnosticsTruncationItem = CoreFactory.createPrimitive(2);
            final GPrimitive diagnosticsTruncationData = CoreFactory.createPrimitive(2);
            diagnosticsTruncationItem.put(StringLookup.lookup("app"), StringLookup.lookup("enroute-client"));
            diagnosticsTruncationItem.put(StringLookup.lookup("cluster"), StringLookup.lookup("enroute-client-lib"));
            diagnosticsTruncationItem.put(StringLookup.lookup("process"), _enRouteManager.getProcessId());
            diagnosticsTruncationItem.put(StringLookup.lookup("event_type"), StringLookup.lookup("metric"));
            diagnosticsTruncationItem.put(StringLookup.lookup("code"), StringLookup.lookup("diagnostics_collector_log_truncated"));
            diagnosticsTruncationItem.put(StringLookup.lookup("data"), diagnosticsTruncationData);
            
            persistedItems.put(diagnosticsTruncationItem);
            return;
        }
        
        persistedItems.put(item);
    }

    private GPrimitive getPersistedItems() {
        // When storage has nothing saved, a new primitive is returned, so callers can append
        // without checking for null.
        GPrimitive persistedItems = _storage.load();
        if (persistedItems == null) {
            persistedItems = CoreFactory.createPrimitive(1);
        }
        return persistedItems;
    }

    private void clearPersistedItems() {
        _storage.remove();
    }

    private void scheduleUpload() {
        cancelScheduledUpload();
        // Each non-immediate item restarts the 5000 ms timer, so a burst of events goes out as one
        // upload 5 seconds after the last of them.
        _handler.postDelayed(_uploadRunnable, 5000L);
    }

    private void cancelScheduledUpload() {
        _handler.cancel(_uploadRunnable);
    }

    private void attemptUpload() {
        // Takes everything stored as one batch, even when it is empty, and sends it through the
        // request manager.
        GPrimitive data = getPersistedItems();
        // Storage is cleared before the call completes, so items logged while it is in flight
        // start a new list instead of being sent twice.
        clearPersistedItems();
        
        DiagnosticsUploadCall call = new DiagnosticsUploadCall(
                data,
                new DiagnosticsUploadTask(Helpers.wrapThis(this), data));
        _enRouteManager.getRequestManager().invokeCall(call);
    }

    protected void diagnosticsUploadCompletedHandler() {
        // nothing to do
    }

    protected void diagnosticsUploadFailedHandler(String reason, GPrimitive data) {
        // After stop, or with no batch, the failed items are discarded rather than written back.
        if (data == null || !_started) {
            return;
        }

        // merge the items that failed to upload back into the persisted ones
        GPrimitive persistedItems = getPersistedItems();
        // Failed items are appended after any items stored since the upload began. They pass
        // through the 200-item cap, so part of a large failed batch can be dropped or replaced by
        // the truncation marker.
        for (GPrimitive item : data.getArray()) {
            persistItemCore(persistedItems, item);
        }

        _storage.save(persistedItems);
    }

    /**
     * Posted to the handler by scheduleUpload; when it runs, it sends whatever is stored at that
     * moment.
     */
    public static class UploadRunnable implements Runnable {
        private DiagnosticsCollector _diagnosticsCollector;
        public UploadRunnable(DiagnosticsCollector diagnosticsCollector) {
            _diagnosticsCollector = diagnosticsCollector;
        }

        @Override
        public void run() {
            _diagnosticsCollector.attemptUpload();
        }
    }

    /**
     * Keeps the exact batch that was sent, so a failure can restore those items to storage;
     * success needs no further work.
     */
    private class DiagnosticsUploadTask extends ApiCall.ApiListenerBase {
        private GPrimitive _items;
        private DiagnosticsCollector _diagnosticsCollector;

        public DiagnosticsUploadTask(DiagnosticsCollector diagnosticsCollector, GPrimitive items) {
            _enRouteManager = diagnosticsCollector._enRouteManager;
            _items = items;
            _diagnosticsCollector = diagnosticsCollector;
        }

        @Override
        public void failed(String reason) {
            _diagnosticsCollector.diagnosticsUploadFailedHandler(reason, _items);
        }

        @Override
        public void complete(Object data, Object stream) {
            _diagnosticsCollector.diagnosticsUploadCompletedHandler();
        }
    }
}
