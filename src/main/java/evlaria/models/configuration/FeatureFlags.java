/*
 * Turns an optional JSON object of platform settings into fixed feature switches, intervals and
 * sizes, which the rest of the app reads through getters. The constructor takes one of two
 * branches: with JSON, each value is read by key with a fallback default; with null, every field
 * is given that same default directly. Most fields are final, so each branch must assign every one
 * of them exactly once or the class will not compile. No method changes a field after
 * construction. Two analytics flags and the app migration flag are stored inverted from keys that
 * disable them.
 */
package evlaria.models.configuration;

import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FeatureFlags {

    /**
     * These are the values the int diagnostics flag is compared against. optInt stores whatever
     * integer the server sends, so values other than 0 and 1 can still arrive.
     */
    public static final int ENABLE_MOBILE_DIAGNOSTICS = 1;
    public static final int DISABLE_MOBILE_DIAGNOSTICS = 0;

    // Default flags
    private static final boolean DEFAULT_STREET_VIEW_ENABLED = true;
    public static final boolean DEFAULT_USE_NETWORK_EVENTS_COUNTER = false;
    public static final boolean DEFAULT_ENFORCE_REJECTED_INVENTORY_ON_TASK_UPDATE = true;
    public static final boolean DEFAULT_USE_BLUETOOTH_STATE_MONITORING = false;
    public static final boolean DEFAULT_REPORT_WIFI_NETWORKS = false;
    public static final boolean DEFAULT_USE_CHARGER_STATE_MONITORING = false;
    public static final boolean DEFAULT_DISABLE_BEACON_ANALYTICS = false;
    public static final boolean DEFAULT_DISABLE_REGION_DETECTION_ANALYTICS = false;
    public static final boolean DEFAULT_REPORT_SMART_ALERTS_NON_HANDS_FREE = false;
    public static final boolean DEFAULT_FORBID_DRIVER_CONFIGURE_NEED_TO_LEAVE_ALERTS = false;
    public static final boolean DEFAULT_ALLOW_GETTING_PENDING_TASKS_DATA = false;
    public static final boolean DEFAULT_ENABLE_PARKING_DETECTOR = true;
    public static final boolean DEFAULT_ENABLE_LONG_PROCESS_REQUEST = false;
    public static final boolean DEFAULT_ENABLE_POLLING_LONG_PROCESS_REQUEST = false;
    public static final boolean DEFAULT_USE_SCANNER_TIME_INTERVALS = true;
    public static final boolean DEFAULT_ENABLE_MOBILE_TO_BLOCK_END_RUN = false;
    /**
     * This equals 0, so diagnostics stay off unless the server sends another integer.
     */
    public static final int DEFAULT_ENABLE_MOBILE_DIAGNOSTICS = DISABLE_MOBILE_DIAGNOSTICS;
    private static final boolean DEFAULT_SHOULD_BLOCK_LEAVE_HOME_BY_WIFI = false;
    private static final boolean DEFAULT_ENABLE_UPDATING_ACTIVITY_RECOGNITION_INTERVAL_TO_MIN_WHILE_CHARGING = false;
    /**
     * This is a sentinel, not a real interval: hasDesiredLocationUpdateInterval compares against
     * it, so changing it changes which server value counts as unset.
     */
    private static final long DEFAULT_DESIRED_LOCATION_UPDATE_INTERVAL = -1;
    private static final boolean DEFAULT_CLUSTER_SINGLE_TASKS = false;
    private static final boolean DEFAULT_CLUSTER_PICKUP_ON_COLLECTION_ENABLED = false;
    private static final boolean DEFAULT_HOME_DEBUGGING_MAP_ENABLED = false;
    private static final boolean DEFAULT_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKIN_IS_DONE_BY_USER = true;
    private static final boolean DEFAULT_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKOUT_IS_DONE_BY_USER = true;

    public static final boolean DEFAULT_ENABLE_SOCKET_EVENTS_LOGGING = false;
    public static final boolean DEFAULT_DISABLE_DARK_MODE = false;
    /**
     * One minute is 60,000 ms; it is used both when the key is missing and when the JSON is null.
     */
    public static final long DEFAULT_AT_HOME_LOCATION_REPORT_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);
    /**
     * The distance is in meters, matching the key that overrides it.
     */
    private static final int DEFAULT_TASK_LIST_REFRESH_DISTANCE = 100;
    private static final boolean DEFAULT_USE_LEAN_TASK_UPDATES = false;


    // values of fields from the platform
    private static final String PARAM_NAME_ENABLE_MOBILE_TO_BLOCK_END_RUN = "enable_mobile_to_block_end_run";
    private static final String PARAM_NAME_ENABLE_MOBILE_DIAGNOSTICS = "enable_mobile_diagnostics";
    private static final String PARAM_NAME_SHOULD_BLOCK_LEAVE_HOME_BY_WIFI = "should_block_leave_home_by_wifi";
    /**
     * This key fills reportSmartAlertsForNonHandsFree. reportSmartAlerts instead comes from the
     * inverted region detection analytics key.
     */
    private static final String PARAM_NAME_REPORT_SMART_ALERTS = "report_smart_alerts";
    private static final String PARAM_NAME_BLUETOOTH_MONITORING = "bluetooth_monitoring";
    private static final String PARAM_NAME_REPORT_WIFI = "report_wifi";
    private static final String PARAM_NAME_CHARGER_MONITORING = "charger_monitoring";
    private static final String PARAM_NAME_DISABLE_BEACON_ANALYTICS = "disable_beacon_analytics";
    private static final String PARAM_NAME_DISABLE_REGION_DETECTION_ANALYTICS = "disable_region_detection_analytics";
    private static final String PARAM_TASK_LIST_REFRESH_DISTANCE = "android_task_list_refresh_distance_meters";
    public static final String PARAM_NAME_FORBID_DRIVER_CONFIGURE_NEED_TO_LEAVE_ALERTS = "forbid_driver_configure_need_to_leave_alerts";
    private static final String PARAM_NAME_VIEW_PENDING_TASKS_DATA = "view_pending_tasks_data";
    public static final String PARAM_NAME_ENFORCE_REJECTED_INVENTORY_ON_TASK_UPDATE = "enforce_rejected_inventory_on_task_update";
    /**
     * This key fills useLeanTaskUpdates, read by isUseLeanTaskUpdatesEnabled.
     */
    public static final String PARAM_NAME_USE_LEAN_TASK_UPDATES = "android_throttle_and_batch_get_tasks_after_update_events";
    public static final String PARAM_NAME_ENABLE_PARKING_DETECTOR = "enable_parking_detector";
    private static final String PARAM_NAME_EVENTS_COUNTER = "events_counter";
    public static final String PARAM_NAME_STREET_VIEW_ENABLED = "enable_street_view";
    public static final String PARAM_NAME_ENABLE_LONG_PROCESS_REQUEST = "enable_long_process_request";
    public static final String PARAM_NAME_ENABLE_POLLING_LONG_PROCESS_REQUEST = "enable_polling_long_process_request";
    public static final String PARAM_NAME_USE_SCANNER_TIME_INTERVALS = "use_scanner_time_intervals";
    public static final String PARAM_NAME_ENABLE_UPDATING_ACTIVITY_RECOGNITION_INTERVAL_TO_MIN_WHILE_CHARGING = "enable_updating_activity_recognition_interval_to_min_while_charging";
    private static final String PARAM_NAME_FASTEST_LOCATION_REQUEST_INTERVAL = "fastest_location_request_interval";
    private static final String PARAM_NAME_DESIRED_LOCATION_UPDATE_INTERVAL = "desired_location_update_interval";
    public static final String PARAM_NAME_CLUSTER_SINGLE_TASKS = "cluster_single_tasks";
    public static final String PARAM_NAME_CLUSTER_PICKUP_ON_COLLECTION_ENABLED = "enable_cluster_pickup_on_collection";
    private static final String PARAM_NAME_HOME_DEBUGGING_MAP_ENABLED = "debug_home_map_enabled";
    public static final String PARAM_NAME_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKIN_IS_DONE_BY_USER = "should_report_geofence_handled_time_when_checkin_is_done_by_user";
    public static final String PARAM_NAME_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKOUT_IS_DONE_BY_USER = "should_report_geofence_handled_time_when_checkout_is_done_by_user";
    /**
     * This key is read without an explicit fallback and then negated to fill
     * forcedAppMigrationEnabled.
     */
    public static final String PARAM_NAME_DISABLE_FORCED_APP_MIGRATION = "disable_forced_driver_app_migration";
    public static final String PARAM_NAME_ENABLE_SOCKET_EVENTS_LOGGING = "android_enable_socket_events_verbose_logging";
    public static final String PARAM_NAME_IN_HOME_LOCATION_REPORT_INTERVAL = "android_in_home_location_report_interval";
    public static final String PARAM_NAME_DISABLE_DARK_MODE = "android_disable_dark_mode";
    public static final String PARAM_NAME_ALLOW_INVENTORY_PACKAGES = "android_allow_inventory_virtual_package";
    private static final String PARAM_NAME_USE_BRINGG_KEEP_ALIVE = "android_use_bringg_keep_alive";
    private static final String PARAM_NAME_VIRTUAL_PACKAGE_MIN_SIZE = "android_virtual_package_min_size";


    // private fields
    private final boolean eventsCounter;
    /**
     * Filled from the enforce_rejected_inventory_on_task_update key and returned by
     * copyRejectedInventoryOnTaskUpdate().
     */
    private final boolean copyRejectedInventoryOnTaskUpdate;
    private final boolean reportWifiNetworks;
    private final boolean reportSmartAlertsForNonHandsFree;
    private final boolean useBluetoothStateMonitoring;
    private final boolean useChargerStateMonitoring;
    /**
     * True means report; it holds the inverse of the disable_beacon_analytics key.
     */
    private final boolean reportBeaconAnalytics;
    private final boolean reportSmartAlerts;
    private final boolean forbidDriverConfigureNeedToLeaveAlerts;
    private final boolean allowGettingPendingTasksData;
    private final boolean enableMobileToBlockEndRun;
    /**
     * Raw integer from the server; callers compare it with ENABLE_MOBILE_DIAGNOSTICS or
     * DISABLE_MOBILE_DIAGNOSTICS.
     */
    private final int reportMobileDiagnostics;
    private final boolean shouldBlockLeaveHomeByWifi;
    private final boolean enableParkingDetector;
    private final boolean useScannerTimeIntervals;
    private final boolean enableLongProcessRequest;
    private final boolean enablePollingLongProcessRequest;
    private final boolean enableUpdatingActivityRecognitionIntervalToMinWhileCharging;
    /**
     * Stays -1 unless the server sends a value for the key.
     */
    private final long desiredLocationUpdateInterval;
    private final long fastestLocationRequestInterval;
    private final boolean shouldClusterSingleTasks;
    private final boolean clusterPickupOnCollection;
    private final boolean homeDebugMapEnabled;
    private final boolean showFeedbackOnLoginFailed;
    private final boolean shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser;
    private final boolean shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser;
    /**
     * Holds the inverse of the disable_forced_driver_app_migration key.
     */
    private final boolean forcedAppMigrationEnabled;
    private final boolean enableSocketEventsLogging;
    private final boolean disableDarkMode;
    /**
     * Stored in milliseconds, with no conversion of the server value.
     */
    private final long homeLocationReportIntervalMillis;
    private final int taskListRefreshDistanceMeters;
    private final boolean shouldHideRejectedInventoryItemsFromList;
    private final boolean allowSdkSettings;
    private final boolean allowInventoryPackages;
    private final boolean useBringgKeepAlive;
    private final boolean useLeanTaskUpdates;

    // Package config
    private final int virtualPackageMinSize;

    /**
     * Not final and initialized here, so the null branch keeps true without assigning it.
     */
    private boolean streetViewEnabled = DEFAULT_STREET_VIEW_ENABLED;
    /**
     * Has no initializer, so it stays at Java's default of false when the JSON is null.
     */
    private boolean enableRoamingDebugLogs;

    /**
     * Delegates with null, so every field gets its default.
     */
    public FeatureFlags() {
        this(null);
    }

    /**
     * The two branches must stay in step: a default changed in one must be changed in the other.
     * This matters most for the literal defaults (true for several flags, 1 for the virtual
     * package minimum size), which are written out twice rather than through constants.
     */
    @SuppressWarnings("ConstantConditions")
    public FeatureFlags(@Nullable JSONObject featureFlagsValues) {
        // With JSON present, a key that is missing, or whose value cannot be read as the requested
        // type, gets the fallback given in the call.
        if (featureFlagsValues != null) {
            streetViewEnabled = featureFlagsValues.optBoolean(PARAM_NAME_STREET_VIEW_ENABLED, DEFAULT_STREET_VIEW_ENABLED);
            eventsCounter = featureFlagsValues.optBoolean(PARAM_NAME_EVENTS_COUNTER, DEFAULT_USE_NETWORK_EVENTS_COUNTER);
            copyRejectedInventoryOnTaskUpdate = featureFlagsValues.optBoolean(PARAM_NAME_ENFORCE_REJECTED_INVENTORY_ON_TASK_UPDATE,
                    DEFAULT_ENFORCE_REJECTED_INVENTORY_ON_TASK_UPDATE);
            useScannerTimeIntervals = featureFlagsValues.optBoolean(PARAM_NAME_USE_SCANNER_TIME_INTERVALS,
                    DEFAULT_USE_SCANNER_TIME_INTERVALS);
            // The report_smart_alerts key fills the non-hands-free flag, default false.
            reportSmartAlertsForNonHandsFree = featureFlagsValues.optBoolean(PARAM_NAME_REPORT_SMART_ALERTS,
                    DEFAULT_REPORT_SMART_ALERTS_NON_HANDS_FREE);
            useBluetoothStateMonitoring = featureFlagsValues.optBoolean(PARAM_NAME_BLUETOOTH_MONITORING,
                    DEFAULT_USE_BLUETOOTH_STATE_MONITORING);
            reportWifiNetworks = featureFlagsValues.optBoolean(PARAM_NAME_REPORT_WIFI, DEFAULT_REPORT_WIFI_NETWORKS);
            useChargerStateMonitoring = featureFlagsValues.optBoolean(PARAM_NAME_CHARGER_MONITORING, DEFAULT_USE_CHARGER_STATE_MONITORING);
            // The value is inverted: {"disable_beacon_analytics": true} gives false, and a missing
            // key gives !false, which is true.
            reportBeaconAnalytics = !featureFlagsValues.optBoolean(PARAM_NAME_DISABLE_BEACON_ANALYTICS, DEFAULT_DISABLE_BEACON_ANALYTICS);
            // Inverted the same way. {"disable_region_detection_analytics": true} turns
            // reportSmartAlerts off, and a missing key leaves it on.
            reportSmartAlerts = !featureFlagsValues.optBoolean(PARAM_NAME_DISABLE_REGION_DETECTION_ANALYTICS, DEFAULT_DISABLE_REGION_DETECTION_ANALYTICS);
            forbidDriverConfigureNeedToLeaveAlerts = featureFlagsValues.optBoolean(PARAM_NAME_FORBID_DRIVER_CONFIGURE_NEED_TO_LEAVE_ALERTS,
                    DEFAULT_FORBID_DRIVER_CONFIGURE_NEED_TO_LEAVE_ALERTS);
            allowGettingPendingTasksData = featureFlagsValues.optBoolean(PARAM_NAME_VIEW_PENDING_TASKS_DATA,
                    DEFAULT_ALLOW_GETTING_PENDING_TASKS_DATA);
            enableMobileToBlockEndRun = featureFlagsValues.optBoolean(PARAM_NAME_ENABLE_MOBILE_TO_BLOCK_END_RUN,
                    DEFAULT_ENABLE_MOBILE_TO_BLOCK_END_RUN);
            // Any integer is kept as sent and is not limited to the two constants.
            reportMobileDiagnostics = featureFlagsValues.optInt(PARAM_NAME_ENABLE_MOBILE_DIAGNOSTICS,
                    DEFAULT_ENABLE_MOBILE_DIAGNOSTICS);
            shouldBlockLeaveHomeByWifi = featureFlagsValues.optBoolean(PARAM_NAME_SHOULD_BLOCK_LEAVE_HOME_BY_WIFI,
                    DEFAULT_SHOULD_BLOCK_LEAVE_HOME_BY_WIFI);
            enableParkingDetector = featureFlagsValues.optBoolean(PARAM_NAME_ENABLE_PARKING_DETECTOR, DEFAULT_ENABLE_PARKING_DETECTOR);
            enableLongProcessRequest = featureFlagsValues.optBoolean(PARAM_NAME_ENABLE_LONG_PROCESS_REQUEST,
                    DEFAULT_ENABLE_LONG_PROCESS_REQUEST);
            enablePollingLongProcessRequest = featureFlagsValues.optBoolean(PARAM_NAME_ENABLE_POLLING_LONG_PROCESS_REQUEST,
                    DEFAULT_ENABLE_POLLING_LONG_PROCESS_REQUEST);
            enableUpdatingActivityRecognitionIntervalToMinWhileCharging = featureFlagsValues.optBoolean(
                    PARAM_NAME_ENABLE_UPDATING_ACTIVITY_RECOGNITION_INTERVAL_TO_MIN_WHILE_CHARGING,
                    DEFAULT_ENABLE_UPDATING_ACTIVITY_RECOGNITION_INTERVAL_TO_MIN_WHILE_CHARGING);

            // The -1 fallback leaves hasDesiredLocationUpdateInterval false. A server value of 0
            // counts as configured, and an explicit -1 counts as unset.
            desiredLocationUpdateInterval = featureFlagsValues.optLong(PARAM_NAME_DESIRED_LOCATION_UPDATE_INTERVAL,
                    DEFAULT_DESIRED_LOCATION_UPDATE_INTERVAL);

            // The fallback comes from the LocationFrequencyConfig constant, the same value the
            // null branch assigns.
            fastestLocationRequestInterval = featureFlagsValues.optLong(PARAM_NAME_FASTEST_LOCATION_REQUEST_INTERVAL,
                    LocationFrequencyConfig.LOCATION_REQUEST_FASTEST_INTERVAL);
            shouldClusterSingleTasks = featureFlagsValues.optBoolean(PARAM_NAME_CLUSTER_SINGLE_TASKS, DEFAULT_CLUSTER_SINGLE_TASKS);
            clusterPickupOnCollection = featureFlagsValues.optBoolean(PARAM_NAME_CLUSTER_PICKUP_ON_COLLECTION_ENABLED,
                    DEFAULT_CLUSTER_PICKUP_ON_COLLECTION_ENABLED);

            homeDebugMapEnabled = featureFlagsValues.optBoolean(PARAM_NAME_HOME_DEBUGGING_MAP_ENABLED, DEFAULT_HOME_DEBUGGING_MAP_ENABLED);
            // Key and false fallback are written inline. This non-final field is assigned only in
            // this branch.
            enableRoamingDebugLogs = featureFlagsValues.optBoolean("enable_roaming_debug_logs",
                    false);
            // The key is camelCase, unlike the other keys, so the server must send exactly that
            // spelling. The true fallback is repeated in the null branch.
            shouldHideRejectedInventoryItemsFromList = featureFlagsValues.optBoolean("shouldHideRejectedInventoryItemsFromList",
                    true);
            // The true fallback here and the one below are repeated in the null branch and must
            // match them.
            allowSdkSettings = featureFlagsValues.optBoolean("allow_sdk_settings",
                    true);
            showFeedbackOnLoginFailed = featureFlagsValues.optBoolean("show_feedback_on_login_failed",
                    true);
            // a missing key takes the declared default here
            shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser = featureFlagsValues.optBoolean(PARAM_NAME_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKIN_IS_DONE_BY_USER,
                    DEFAULT_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKIN_IS_DONE_BY_USER);
            shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser = featureFlagsValues.optBoolean(PARAM_NAME_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKOUT_IS_DONE_BY_USER,
                    DEFAULT_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKOUT_IS_DONE_BY_USER);
            // The one-argument optBoolean falls back to false, so a missing key gives true after
            // negation, matching the null branch. {"disable_forced_driver_app_migration": true}
            // gives false.
            forcedAppMigrationEnabled = !featureFlagsValues.optBoolean(PARAM_NAME_DISABLE_FORCED_APP_MIGRATION);
            enableSocketEventsLogging = featureFlagsValues.optBoolean(PARAM_NAME_ENABLE_SOCKET_EVENTS_LOGGING,
                    DEFAULT_ENABLE_SOCKET_EVENTS_LOGGING);
            // Stored as given, with no unit conversion; a missing key gives 60,000.
            homeLocationReportIntervalMillis = featureFlagsValues.optLong(PARAM_NAME_IN_HOME_LOCATION_REPORT_INTERVAL,
                    DEFAULT_AT_HOME_LOCATION_REPORT_INTERVAL_MILLIS);

            // A missing key gives 100 meters.
            taskListRefreshDistanceMeters = featureFlagsValues.optInt(PARAM_TASK_LIST_REFRESH_DISTANCE, DEFAULT_TASK_LIST_REFRESH_DISTANCE);

            useLeanTaskUpdates = featureFlagsValues.optBoolean(PARAM_NAME_USE_LEAN_TASK_UPDATES, DEFAULT_USE_LEAN_TASK_UPDATES);

            disableDarkMode = featureFlagsValues.optBoolean(PARAM_NAME_DISABLE_DARK_MODE, DEFAULT_DISABLE_DARK_MODE);
            // These three literal fallbacks (true, true, 1) are repeated in the null branch and
            // must match them.
            allowInventoryPackages = featureFlagsValues.optBoolean(PARAM_NAME_ALLOW_INVENTORY_PACKAGES,
                    true);
            useBringgKeepAlive = featureFlagsValues.optBoolean(PARAM_NAME_USE_BRINGG_KEEP_ALIVE,
                    true);
            virtualPackageMinSize = featureFlagsValues.optInt(PARAM_NAME_VIRTUAL_PACKAGE_MIN_SIZE,
                    1);

        } else {
            // Every final field must be assigned here, just as in the JSON branch; the order of
            // assignments has no effect.
            eventsCounter = DEFAULT_USE_NETWORK_EVENTS_COUNTER;
            copyRejectedInventoryOnTaskUpdate = DEFAULT_ENFORCE_REJECTED_INVENTORY_ON_TASK_UPDATE;
            reportWifiNetworks = DEFAULT_REPORT_WIFI_NETWORKS;
            reportSmartAlertsForNonHandsFree = DEFAULT_REPORT_SMART_ALERTS_NON_HANDS_FREE;
            useBluetoothStateMonitoring = DEFAULT_USE_BLUETOOTH_STATE_MONITORING;
            useChargerStateMonitoring = DEFAULT_USE_CHARGER_STATE_MONITORING;
            // !false is true, the same result as missing keys in the JSON branch.
            reportBeaconAnalytics = !DEFAULT_DISABLE_BEACON_ANALYTICS;
            reportSmartAlerts = !DEFAULT_DISABLE_REGION_DETECTION_ANALYTICS;
            forbidDriverConfigureNeedToLeaveAlerts = DEFAULT_FORBID_DRIVER_CONFIGURE_NEED_TO_LEAVE_ALERTS;
            allowGettingPendingTasksData = DEFAULT_ALLOW_GETTING_PENDING_TASKS_DATA;
            enableMobileToBlockEndRun = DEFAULT_ENABLE_MOBILE_TO_BLOCK_END_RUN;
            reportMobileDiagnostics = DEFAULT_ENABLE_MOBILE_DIAGNOSTICS;
            shouldBlockLeaveHomeByWifi = DEFAULT_SHOULD_BLOCK_LEAVE_HOME_BY_WIFI;
            enableParkingDetector = DEFAULT_ENABLE_PARKING_DETECTOR;
            enableLongProcessRequest = DEFAULT_ENABLE_LONG_PROCESS_REQUEST;
            enablePollingLongProcessRequest = DEFAULT_ENABLE_POLLING_LONG_PROCESS_REQUEST;
            useScannerTimeIntervals = DEFAULT_USE_SCANNER_TIME_INTERVALS;
            enableUpdatingActivityRecognitionIntervalToMinWhileCharging = DEFAULT_ENABLE_UPDATING_ACTIVITY_RECOGNITION_INTERVAL_TO_MIN_WHILE_CHARGING;
            // Same constant as the JSON branch's fallback, so both paths agree.
            fastestLocationRequestInterval = LocationFrequencyConfig.LOCATION_REQUEST_FASTEST_INTERVAL;
            desiredLocationUpdateInterval = DEFAULT_DESIRED_LOCATION_UPDATE_INTERVAL;
            shouldClusterSingleTasks = DEFAULT_CLUSTER_SINGLE_TASKS;
            clusterPickupOnCollection = DEFAULT_CLUSTER_PICKUP_ON_COLLECTION_ENABLED;
            homeDebugMapEnabled = DEFAULT_HOME_DEBUGGING_MAP_ENABLED;
            shouldHideRejectedInventoryItemsFromList = true;
            allowSdkSettings = true;
            showFeedbackOnLoginFailed = true;
            shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser = DEFAULT_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKIN_IS_DONE_BY_USER;
            shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser = DEFAULT_SHOULD_REPORT_GEOFENCE_HANDLED_TIME_WHEN_CHECKOUT_IS_DONE_BY_USER;
            // Matches the JSON branch's result when the disable key is absent.
            forcedAppMigrationEnabled = true;
            enableSocketEventsLogging = DEFAULT_ENABLE_SOCKET_EVENTS_LOGGING;
            homeLocationReportIntervalMillis = DEFAULT_AT_HOME_LOCATION_REPORT_INTERVAL_MILLIS;

            taskListRefreshDistanceMeters = DEFAULT_TASK_LIST_REFRESH_DISTANCE;

            useLeanTaskUpdates = DEFAULT_USE_LEAN_TASK_UPDATES;

            disableDarkMode = DEFAULT_DISABLE_DARK_MODE;

            allowInventoryPackages = true;
            useBringgKeepAlive = true;
            virtualPackageMinSize = 1;
        }
    }

    public boolean isParkingDetectorEnabled() {
        return enableParkingDetector;
    }

    public boolean isEventsCounterEnabled() {
        return eventsCounter;
    }

    public boolean isBluetoothStateMonitoringEnabled() {
        return useBluetoothStateMonitoring;
    }

    public boolean isReportWifiNetworks() {
        return reportWifiNetworks;
    }

    public boolean isChargerStateMonitoringEnabled() {
        return useChargerStateMonitoring;
    }

    /**
     * True unless the server disabled beacon analytics; with null JSON it is true.
     */
    public boolean reportBeaconAnalytics() {
        return reportBeaconAnalytics;
    }

    /**
     * True unless the server disabled region detection analytics, not read from the
     * report_smart_alerts key.
     */
    public boolean isReportSmartAlerts() {
        return reportSmartAlerts;
    }

    /**
     * Comes from the report_smart_alerts key and is false when that key is absent.
     */
    public boolean isReportSmartAlertsForNonHandsFree() {
        return reportSmartAlertsForNonHandsFree;
    }

    public boolean isAllowGettingPendingTasksData() {
        return allowGettingPendingTasksData;
    }

    public boolean forbidDriverConfigureNeedToLeaveAlerts() {
        return forbidDriverConfigureNeedToLeaveAlerts;
    }

    public boolean isEnableMobileToBlockEndRun() {
        return enableMobileToBlockEndRun;
    }

    /**
     * Returns the raw integer, so a value like 2 is neither of the two constants.
     */
    public int getReportMobileDiagnostics() {
        return reportMobileDiagnostics;
    }

    public boolean isShouldBlockLeaveHomeByWifi() {
        return shouldBlockLeaveHomeByWifi;
    }

    public boolean isEnableLongProcessRequest() {
        return enableLongProcessRequest;
    }

    /**
     * Both flags must be set. Polling true with long process requests false gives false, and so
     * does the reverse.
     */
    public boolean isLongProcessPollingEnabled() {
        return enableLongProcessRequest && enablePollingLongProcessRequest;
    }

    /**
     * Comes from the enforce_rejected_inventory_on_task_update key and is true by default.
     */
    public boolean copyRejectedInventoryOnTaskUpdate() {
        return copyRejectedInventoryOnTaskUpdate;
    }

    public boolean useScannerTimeIntervals() {
        return useScannerTimeIntervals;
    }

    public boolean isUpdatingActivityRecognitionIntervalToMinWhileCharging() {
        return enableUpdatingActivityRecognitionIntervalToMinWhileCharging;
    }

    public long getFastestLocationRequestInterval() {
        return fastestLocationRequestInterval;
    }

    // -1 means no interval was configured
    public boolean hasDesiredLocationUpdateInterval() {
        // Compares with the -1 sentinel. Example: a server value of 5000 gives true, no key gives
        // false.
        return desiredLocationUpdateInterval != DEFAULT_DESIRED_LOCATION_UPDATE_INTERVAL;
    }

    public long getDesiredLocationUpdateInterval() {
        return desiredLocationUpdateInterval;
    }

    /**
     * True even for null JSON, because of the field initializer.
     */
    public boolean isStreetViewEnabled() {
        return streetViewEnabled;
    }

    public boolean shouldClusterSingleTasks() {
        return shouldClusterSingleTasks;
    }

    public boolean isClusterPickupOnCollectionEnabled() {
        return clusterPickupOnCollection;
    }

    public boolean isHomeDebugMapEnabled() {
        return homeDebugMapEnabled;
    }

    /**
     * False for null JSON, since only the JSON branch assigns this field.
     */
    public boolean enableRoamingDebugLogs() {
        return enableRoamingDebugLogs;
    }

    public boolean shouldHideRejectedInventoryItemsFromList() {
        return shouldHideRejectedInventoryItemsFromList;
    }

    public boolean allowSdkSettings() {
        return allowSdkSettings;
    }

    public boolean showFeedbackOnLoginFail() {
        return showFeedbackOnLoginFailed;
    }

    public boolean shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser() {
        return shouldReportGeofenceHandledTimeWhenCheckInIsDoneByUser;
    }

    public boolean shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser() {
        return shouldReportGeofenceHandledTimeWhenCheckOutIsDoneByUser;
    }

    /**
     * True unless the server sends the disable key as true.
     */
    public boolean isForcedAppMigrationEnabled() {
        return forcedAppMigrationEnabled;
    }

    public boolean isSocketEventsLoggingEnabled() {
        return enableSocketEventsLogging;
    }

    /**
     * Milliseconds; 60,000 when not configured.
     */
    public long getHomeLocationReportIntervalMillis() {
        return homeLocationReportIntervalMillis;
    }

    public int getTaskListRefreshDistanceMeters() {
        return taskListRefreshDistanceMeters;
    }

    public int getVirtualPackageMinSize() {
        return virtualPackageMinSize;
    }

    /**
     * Comes from the android_throttle_and_batch_get_tasks_after_update_events key and is false by
     * default.
     */
    public boolean isUseLeanTaskUpdatesEnabled() {
        return useLeanTaskUpdates;
    }

    public boolean shouldDisableDarkMode() {
        return disableDarkMode;
    }

    public boolean allowInventoryPackages() {
        return allowInventoryPackages;
    }

    public boolean useBringgKeepAlive(){
        return useBringgKeepAlive;
    }
}
