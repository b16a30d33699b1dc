package evlaria.models.configuration

import androidx.collection.LongSparseArray
import com.google.gson.Gson
import evlaria.actions.UserStateActionsProvider
import evlaria.configuration.GeofenceConfig
import evlaria.configuration.GeofenceConfiguration
import evlaria.models.Home
import evlaria.models.Merchant
import evlaria.models.configuration.inventory.InventoryRejectionReason
import evlaria.models.configuration.task_cancel.TaskCancelConfig
import evlaria.models.configuration.task_cancel.TaskCancelType
import evlaria.util.annotations.Mockable
import evlaria.util.ext.toJSONObjectList
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The merchant's configuration for the driver, as the server sends it (the login response's
 * "configuration" object and the client configuration endpoint). Parsed once; a new configuration
 * from the server makes a new instance. Missing keys give the defaults below, so an empty object
 * gives a working default configuration.
 *
 * Check-in/checkout geofence radii come from [GeofenceConfig], read from the same object.
 */
@Mockable
class Configuration(json: JSONObject) : GeofenceConfiguration by GeofenceConfig(json) {

    constructor() : this(JSONObject())

    val featureFlags = FeatureFlags(json.optJSONObject("feature_flags"))

    val merchant: Merchant? = json.optJSONObject("merchant")?.let { Merchant(it) }

    /** The driver's teams; each team has its home. */
    val homeList: List<Home> = TeamsConfig(json.optJSONArray("teams")).homes

    val teamIds: List<Long> = homeList.map { it.id }

    val analyticsReportingMode =
        AnalyticsReportingMode(json.optInt("analytics_reporting_mode", AnalyticsReportingMode.ReportType.DEFAULT))

    val apiKeyConfig = ApiKeyConfig(json.optJSONObject("api_keys") ?: JSONObject())

    val activityDetectionConfig = ActivityDetectionConfig(json.optJSONObject("activity_detection") ?: JSONObject())

    val rapidSosConfig = RapidSosConfig(json.optJSONObject("rapid_sos"))

    val floatingInventoryConfig = FloatingInventoryConfig().apply { onConfigurationChanged(json) }

    val preShiftAssignmentsConfig: PreShiftAssignmentsConfig =
        json.optJSONObject("pre_shift_assignments")
            ?.let { Gson().fromJson(it.toString(), PreShiftAssignmentsConfig::class.java) }
            ?: PreShiftAssignmentsConfig()

    val adHocScanningConfig = AdHocScanningConfig(json)

    val scanConfig: ScanConfiguration = ScanConfig(json)

    /** Each scan code belongs to one item only. */
    val isScanCodeUnique = json.optBoolean("scan_code_unique", false)

    private val allowScanAny = json.optBoolean("allow_scan_any", false)

    val clusterMode = ClusterMode(json.optJSONObject("cluster_mode"))

    /** In-app chat, "chat_configuration". */
    val chatConfig = ChatConfig().apply { parseChatConfiguration(json) }

    val isMandatoryClusterFinish: Boolean
        get() = clusterMode.isMandatoryClusterFinish

    /** Tasks arrive by automatic dispatch rather than by the driver's choice. */
    val isAutoDispatch = json.optBoolean("auto_dispatch", false)

    /** The driver follows a route: future waypoints get geofences too. */
    val isRouteMode = json.optBoolean("route_mode", false)

    /** Rejecting tasks is allowed; otherwise declined tasks are postponed. */
    val allowReject = json.optBoolean("allow_reject", true)

    /** Accepting a task starts it. */
    val startOnAccept = json.optBoolean("start_on_accept", false)

    private val allowGroupingTasks = json.optBoolean("allow_grouping_tasks", false)
    private val autoCheckIn = json.optBoolean("auto_check_in", false)
    private val autoCheckout = json.optBoolean("auto_check_out", false)
    private val forceCurrentWayPointProgress = json.optBoolean("force_current_way_point_progress", false)

    val isRemoteTranslationsEnabled = json.optBoolean("enable_remote_translations", false)

    val saveImageToPhotoLibrary = json.optBoolean("save_image_to_photo_library", false)

    /** Task accept requests wait for the server's answer. */
    val isWaitForAcceptReply = json.optBoolean("wait_for_accept_reply", false)

    /** Task polling interval while tasks may change without a push, and while they come by push. */
    val pollingFastFrequencySeconds: Long = json.optLong("polling_fast_frequency_seconds", DEFAULT_POLLING_FAST_FREQUENCY_SECONDS)
    val pollingNormalFrequencySeconds: Long = json.optLong("polling_normal_frequency_seconds", DEFAULT_POLLING_NORMAL_FREQUENCY_SECONDS)

    /** How long after the shift starts home is watched with fast location updates, in millis. */
    val timeToMonitorHomeAtShiftStart: Long =
        TimeUnit.SECONDS.toMillis(json.optLong("time_to_monitor_home_at_shift_start", 0))

    val isEnableLongProcessRequest: Boolean
        get() = featureFlags.isEnableLongProcessRequest

    val isEnablePollingLongProcessRequest: Boolean
        get() = featureFlags.isLongProcessPollingEnabled

    private val modelConfigurations = ModelConfigurations(json)

    /** The actions of the configuration level, for tasks without task or tag actions. */
    val taskActions: Collection<TaskActionItem>
        get() = modelConfigurations.actions

    /** Actions by task configuration id. */
    val taskActionsConfig: LongSparseArray<TaskModelConfig>
        get() = modelConfigurations.taskConfigurations

    /** Actions by tag id. */
    val tagActionsConfig: LongSparseArray<TagModelConfig>
        get() = modelConfigurations.tagActionsConfig

    /** Inventory actions by inventory actions configuration id. */
    val inventoryActionsConfig: LongSparseArray<InventoryModelConfig>
        get() = modelConfigurations.inventoryActionsConfig

    private val taskCancelConfig = TaskCancelConfig(json.optJSONArray("cancel_reasons"))

    private val inventoryRejectionReasons: List<InventoryRejectionReason> =
        json.optJSONArray("inventory_rejection_reasons")?.toJSONObjectList()?.map { InventoryRejectionReason(it) }
            ?: emptyList()

    /** The driver's own actions around the shift (before start, before end). */
    val userStateActionsProvider = UserStateActionsProvider(
        json.optJSONArray("driver_actions")?.toJSONObjectList()?.mapTo(LinkedHashSet()) { DriverActionItem(it) }
            ?: emptySet<DriverActionItem>()
    )

    val locationFrequencyConfig = LocationFrequencyConfig(
        this,
        LocationUpdateConfiguration(json.optJSONObject(ModelConfig.PARAM_NAME_LOCATION_FREQUENCY_UPDATE_INTERVALS_DATA)),
        LocationReportConfiguration(json),
        TaskConfig(modelConfigurations.taskConfigurations),
        featureFlags,
        ConfigurationParser.parseRunConfigurations(json)
    )

    fun hasBeaconEnabled(): Boolean = homeList.any { it.isBeaconEnabled }

    fun useBluetoothStateMonitoring(): Boolean = featureFlags.isBluetoothStateMonitoringEnabled

    fun allowScanAny(): Boolean = allowScanAny

    fun allowToGroupTasks(): Boolean = allowGroupingTasks

    fun shouldAutoCheckIn(): Boolean = autoCheckIn

    fun shouldAutoCheckout(): Boolean = autoCheckout

    /** Checking out of a waypoint other than the current one is not blocked by missed waypoints. */
    fun forceCurrentWayPointProgress(): Boolean = forceCurrentWayPointProgress

    // region cancel reasons, see TaskCancelConfig

    fun getReasonId(tagId: Long, reason: String): Int = taskCancelConfig.getReasonId(tagId, reason)

    fun getReasonId(reason: String, option: TaskCancelType): Int = taskCancelConfig.getReasonId(reason, option)

    fun getDefaultReasonId(reason: String): Int = taskCancelConfig.getDefaultReasonId(reason)

    fun getMandatoryActionsForTagCancelReason(reason: String, tagId: Long): Set<TaskActionItem> =
        taskCancelConfig.getMandatoryActionsForTagCancelReason(reason, tagId)

    fun getMandatoryActionsForCancelReason(reason: String, option: TaskCancelType): Set<TaskActionItem> =
        taskCancelConfig.getMandatoryActionsForCancelReason(reason, option)

    fun getDefaultTaskCancelMandatoryActions(reason: String): Set<TaskActionItem> =
        taskCancelConfig.getDefaultTaskCancelMandatoryActions(reason)

    // endregion

    // region inventory rejection reasons

    /** The reasons without a tag, for every task. */
    val defaultInventoryRejectionReasons: List<InventoryRejectionReason>
        get() = inventoryRejectionReasons.filter { !it.isTagged }

    fun getInventoryRejectionReasons(tagId: Long): List<InventoryRejectionReason> =
        inventoryRejectionReasons.filter { it.isTagged && it.tagId == tagId }

    fun getInventoryRejectionReasonsForWaypointType(waypointType: Int): List<InventoryRejectionReason> =
        inventoryRejectionReasons.filter { it.isAllowedForWaypointType(waypointType) }

    // endregion

    override fun toString(): String =
        "Configuration(merchant=${merchant?.id}, teams=$teamIds, autoDispatch=$isAutoDispatch, routeMode=$isRouteMode, " +
                "actions=${taskActions.size}, checkInRadius=$checkInGeofenceRadius, checkoutRadius=$checkoutGeofenceRadius)"

    companion object {
        const val DEFAULT_POLLING_FAST_FREQUENCY_SECONDS = 120L
        const val DEFAULT_POLLING_NORMAL_FREQUENCY_SECONDS = 600L
    }
}
