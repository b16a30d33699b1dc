package evlaria.location.geofence

import evlaria.connection.NetworkStateProvider
import evlaria.controllers.LastLocationProvider
import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider
import evlaria.location.home.HomeBaseGeofenceManager
import evlaria.location.regiondetection.SmartAlertData
import evlaria.logging.BringgLog
import evlaria.providers.BatteryStateProvider
import evlaria.providers.ConfigProvider
import evlaria.providers.UserStatusProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Receives the geofences that fire (it registers itself with GeofenceTransitionsIntentService) and
 * hands them on: home geofences to the home manager, task geofences as [WayPointTransitionData] to
 * the executors added for the task, and when none of them handles it, to [stateListener]: as an
 * automatic arrive or leave when the configuration allows it, otherwise as an alert (silent
 * geofences raise none). The last transition of each waypoint is kept as its [GeofenceTimeline].
 */
open class GeofenceEventHandler(
    private val requestManager: GeofenceRequestManager,
    private val homeManager: HomeBaseGeofenceManager,
    private val stateListener: GeofenceStateListener,
    private val configProvider: ConfigProvider,
    private val lastLocationProvider: LastLocationProvider,
    private val userStatusProvider: UserStatusProvider,
    private val carBtStateProvider: CarHandsFreeConnectionDataProvider,
    private val batteryStateProvider: BatteryStateProvider,
    private val networkStateProvider: NetworkStateProvider
) : GeofenceReceiver, TaskGeofenceEventCallback, GeofenceProvider {

    private val executors = ConcurrentHashMap<Long, MutableList<TaskGeofenceEventExecutor>>()
    private val timelines = ConcurrentHashMap<Long, GeofenceTimeline>()

    init {
        GeofenceTransitionsIntentService.setGeofenceReceiver(this)
    }

    override val currentGeofences: Collection<BringgGeofence>
        get() = requestManager.geofences.values.toList()

    override fun onGeofence(requestId: String) {
        when (val geofence = requestManager.geofences[requestId]) {
            is HomeGeofence -> homeManager.onHomeGeofence(geofence)
            is TaskGeofence -> onGeofenceHandled(geofence, geofence.wayPointId, SmartAlertData(geofence, lastLocationProvider.lastLocation))
            else -> BringgLog.error(TAG, "got unknown geofence, id=$requestId, current=${requestManager.printCurrentGeofenceIds()}")
        }
    }

    override fun onGeofenceError(errorMessage: String) {
        BringgLog.error(TAG, "geofence error, $errorMessage")
    }

    /** The last transition of the waypoint, empty when it had none. */
    override fun getGeofenceTimeline(id: Long): GeofenceTimeline = timelines[id] ?: GeofenceTimeline.empty()

    override fun addTaskGeofenceEventExecutor(id: Long, executor: TaskGeofenceEventExecutor) {
        executors.getOrPut(id) { CopyOnWriteArrayList() }.add(executor)
    }

    override fun onGeofenceHandled(geofence: TaskGeofence, wayPointId: Long, alertData: SmartAlertData) {
        val transitionData = WayPointTransitionData(geofence, alertData)
        transitionData.setDeviceState(userStatusProvider.getCurrentUserActivity(), carBtStateProvider.getCarBTConnectionState(),
            batteryStateProvider.batteryState, networkStateProvider.getCurrentNetworkState())
        timelines[wayPointId] = GeofenceTimeline(transitionData, System.currentTimeMillis())

        if (executors[geofence.taskId]?.any { it.handleWayPointGeofence(transitionData) } == true) return

        val config = configProvider.configuration
        when {
            transitionData.isEnterTransition && config.shouldAutoCheckIn() -> stateListener.onEnterTransition(transitionData)
            transitionData.isExitTransition && config.shouldAutoCheckout() -> stateListener.onExitTransition(transitionData)
            !geofence.isSilent -> stateListener.onTransitionAlertAvailable(transitionData)
        }
    }

    private companion object {
        const val TAG = "GeofenceEventHandler"
    }
}
