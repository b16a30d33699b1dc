/*
 * Builds every location collaborator once, at construction, and wires their listeners in init, so
 * this object is the hub for geofence, traffic, charger, driving state and region callbacks.
 * bindWaypointActions attaches hands-free handling, and start and stop bracket the active period;
 * the running flag makes repeated calls do nothing. The task lifecycle calls add or remove task
 * geofences and renew the location frequency. Each fix enters through onLocationChanged, which
 * feeds speed, traffic, driving state and region tracking. State read from several threads is kept
 * in volatile fields and a concurrent set.
 */
package evlaria.location

import android.content.Context
import android.location.Location
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationListener
import evlaria.SDKExecutors
import evlaria.ShiftActions
import evlaria.bluetooth.CarBluetoothDetector
import evlaria.connection.NetworkStateProvider
import evlaria.connection.http.api.ApiManager
import evlaria.connection.http.api.GotHomeReportModel
import evlaria.content.RunDataProvider
import evlaria.contents.ActivityEventReporter
import evlaria.contents.ParkingDrivingStateNotifier
import evlaria.contents.TrafficProvider
import evlaria.controllers.geofence.WaypointGofenceEventExecutor
import evlaria.models.configuration.ActivityDetectionConfig
import evlaria.location.activityDetection.ParkingDrivingStateListener
import evlaria.location.beacon.BeaconDetectionSupervisor
import evlaria.location.beacon.BringgBeaconEventListener
import evlaria.location.beacon.HomeBeaconScanner
import evlaria.location.geofence.BringgGeofence
import evlaria.location.geofence.GeofenceErrorCallback
import evlaria.location.geofence.GeofenceEventHandler
import evlaria.location.geofence.GeofenceProvider
import evlaria.location.geofence.GeofenceRequestManager
import evlaria.location.geofence.GeofenceStatusMonitor
import evlaria.location.geofence.HomeGeofenceGenerator
import evlaria.location.geofence.SdkHandsFreeInteraction
import evlaria.location.geofence.TaskGeofence
import evlaria.location.geofence.TaskGeofenceGenerator
import evlaria.location.home.HomeBaseGeofenceManager
import evlaria.location.home.HomeStateChangedListener
import evlaria.location.regiondetection.RegionMonitor
import evlaria.location.regiondetection.SmartAlertData
import evlaria.location.regiondetection.StepItem
import evlaria.location.regiondetection.WaypointLocationTracker
import evlaria.location.reporting.LocationEventAnalyticsReporter
import evlaria.location.speedDetection.UserSpeed
import evlaria.location.status.LocationMonitorBroadcaster
import evlaria.location.status.PowerConnectionBroadcaster
import evlaria.location.speedDetection.UserSpeedProvider
import evlaria.location.trafficDetection.OnTrafficStatusChangeListener
import evlaria.location.trafficDetection.TrafficDetector
import evlaria.location.updates.LocationUpdater
import evlaria.location.wifi.HomeWifiDetectorFactory
import evlaria.location.wifi.db.WifiScanStorage
import evlaria.controllers.UserStatusUpdater
import evlaria.logging.BringgLog
import evlaria.util.LocationUtil
import evlaria.receivers.PowerConnectionReceiver
import evlaria.models.configuration.TrafficDetectionConfig
import evlaria.models.tasks.Task
import evlaria.providers.BatteryStateProvider
import evlaria.providers.ConfigProvider
import evlaria.providers.LocationProvider
import evlaria.providers.SdkSettingsProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.providers.UserStatusProvider
import evlaria.providers.WaypointProvider
import evlaria.storage.kvs.KeyValueStorage
import evlaria.tasks.WaypointActions

/**
 * The location work of a shift: location reports to the server at the frequency the tasks ask
 * for, task and home geofences (hands-free arrive and leave, home detection with Wi-Fi and
 * beacons), and what is worked out from the fixes: speed, driving or parked, traffic. It runs
 * between [start] and [stop]; Play services does the device part.
 */
internal class SdkLocationServices(
    private val context: Context,
    private val storage: KeyValueStorage,
    private val configProvider: ConfigProvider,
    private val apiManager: ApiManager,
    private val locationProvider: LocationProvider,
    taskProvider: TaskProvider,
    private val shiftActions: ShiftActions,
    runDataProvider: RunDataProvider,
    fixListener: LocationListener,
    private val batteryStateProvider: BatteryStateProvider,
    wifiScanStorage: WifiScanStorage,
    private val deviceId: String,
    private val executors: SDKExecutors
) : UserSpeedProvider, UserStatusProvider, GeofenceProvider, GeofenceStatusMonitor, GeofenceErrorCallback,
    HomeStateChangedListener, OnTrafficStatusChangeListener, ParkingDrivingStateListener, RegionMonitor,
    PowerConnectionReceiver.PowerConnectionListener {

    /**
     * The same updater is given to frequency. start reaches it only through frequency, while stop
     * stops it directly.
     */
    val locationUpdater = LocationUpdater(context, apiManager, configProvider, fixListener)
    private val frequency = BringgLocationFrequencyCallback(locationUpdater, taskProvider, shiftActions, configProvider, runDataProvider)
    /**
     * This object is passed for both callbacks, as it implements GeofenceStatusMonitor and
     * GeofenceErrorCallback; those methods are in the geofences region below.
     */
    val geofenceRequestManager = GeofenceRequestManager(context, this, this)
    val taskGeofenceGenerator = TaskGeofenceGenerator(configProvider, this)
    private val homeGeofences = HomeGeofenceGenerator(configProvider)
    /**
     * One supervisor is shared by the beacon scanner and, through init, by beaconListener as its
     * event listener.
     */
    private val beaconSupervisor = BeaconDetectionSupervisor()
    private val beaconScanner = HomeBeaconScanner(context, beaconSupervisor)
    private val wifiDetector = HomeWifiDetectorFactory.createHomeWifiDetector(context, storage, wifiScanStorage)
    /**
     * Home detection uses the Wi-Fi detector and beacon scanner built above; stop shuts both down
     * directly rather than through homeManager.
     */
    val homeManager = HomeBaseGeofenceManager(configProvider, storage, wifiDetector, beaconScanner)
    private val beaconListener = BringgBeaconEventListener(context, beaconSupervisor, homeManager, configProvider,
        locationProvider, apiManager)
    private val carBluetooth = CarBluetoothDetector(storage, configProvider, executors)
    private val trafficProvider = TrafficProvider(apiManager)
    /**
     * Uses a default TrafficDetectionConfig, not one taken from configProvider.
     */
    private val trafficDetector = TrafficDetector(this, TrafficDetectionConfig())
    /**
     * Decides driving or parked from car bluetooth and this object; init registers both this and
     * analytics to hear its changes.
     */
    private val parking = ParkingDrivingStateNotifier(carBluetooth, this)
    private val analytics = LocationEventAnalyticsReporter(configProvider, homeManager, locationProvider, this, apiManager, executors)
    private val activityReporter = ActivityEventReporter(apiManager, executors)
    /**
     * Stays null until bindWaypointActions runs, so tasks started before binding get no hands-free
     * handling.
     */
    private var handsFree: SdkHandsFreeInteraction? = null
    /**
     * Gets every added geofence and every fix, and calls back onTriggerForEnterRegion or
     * onTriggerForExitRegion.
     */
    private val regionTracker = WaypointLocationTracker(this, executors)
    /** The task geofences whose region a fix has been found in (or out of), reported once each. */
    private val regionsDetected = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * Its charger events arrive in onChargerConnected and onChargerDisconnected.
     */
    private val powerConnection = PowerConnectionBroadcaster(this)
    private val gpsStatus = LocationMonitorBroadcaster(UserStatusUpdater(apiManager, executors))

    /** Where the geofence work looks waypoints up: the task list, once the SDK has bound it. */
    @Volatile
    var waypointProvider: WaypointProvider? = null

    /**
     * Updated on every fix; getUserSpeed hands out a copy, so callers cannot change this one.
     */
    private val speed = UserSpeed()

    /**
     * The latest fix. It serves as the previous one for the next speed update, and onRegionTrigger
     * reads it; it is null until the first fix.
     */
    @Volatile
    private var previousFix: Location? = null

    /**
     * Starts as UNKNOWN; later only IN_VEHICLE or STILL is stored.
     */
    @Volatile
    private var activity = DetectedActivity.UNKNOWN

    /**
     * Zero until onGotHome finds a home, so a leave reported before any arrival carries 0.
     */
    @Volatile
    private var lastHomeId = 0L

    /**
     * Guards start and stop, and keeps geofences from being added while stopped.
     */
    @Volatile
    private var running = false

    /**
     * Runs once per instance: parking changes go to both this object and analytics, and car
     * bluetooth changes go to parking.
     */
    init {
        homeManager.addHomeStateChangedListener(this)
        beaconSupervisor.eventListener = beaconListener
        parking.registerParkingListener(this)
        parking.registerParkingListener(analytics)
        carBluetooth.registerCarBTStateChangedListener(parking)
    }

    /** Joins the geofences to the waypoint actions: hands-free arrive and leave. */
    fun bindWaypointActions(shiftStateProvider: ShiftStateProvider, waypointActions: WaypointActions, tasks: TaskProvider,
                            sdkSettingsProvider: SdkSettingsProvider) {
        // Each call builds a new executor and event handler, so binding again replaces the earlier
        // hands-free handling with one built from the new providers.
        val waypointGeofences = WaypointGofenceEventExecutor(configProvider, shiftStateProvider, waypointActions, tasks)
        val eventHandler = GeofenceEventHandler(geofenceRequestManager, homeManager, waypointGeofences, configProvider,
            locationProvider, this, carBluetooth, batteryStateProvider, NetworkStateProvider(context))
        handsFree = SdkHandsFreeInteraction(configProvider, eventHandler, waypointGeofences, sdkSettingsProvider)
    }

    fun start() {
        // A second start while running does nothing.
        if (running) return
        running = true
        // Applies the current frequency at once; onLocationFrequencyChanged would skip this before
        // running was set.
        frequency.onLocationUpdateBaseFrequencyChanged()
        // Only home geofences are added here. Task geofences come from onTaskStarted and
        // onWaypointLeft, and only while running.
        geofenceRequestManager.addGeofences(homeGeofences.geofences)
        carBluetooth.startDetection(context)
        powerConnection.registerPowerConnectionReceiver(context)
        gpsStatus.registerGpsStatusChanges(context)
    }

    fun stop() {
        if (!running) return
        running = false
        // Location updates are stopped directly here, although start began them through frequency.
        locationUpdater.stop()
        geofenceRequestManager.removeAllGeofences()
        carBluetooth.stopDetection(context)
        powerConnection.unregisterPowerConnectionReceiver(context)
        gpsStatus.unregisterGpsStatusChanges(context)
        beaconScanner.stopBeaconService()
        wifiDetector.stopPlaceDetection()
        beaconListener.close()
        // Reports leaving traffic only when some traffic type is set.
        if (trafficProvider.trafficType != evlaria.location.trafficDetection.TrafficType.NONE) trafficProvider.outOfTraffic()
    }

    /** The task's waypoints get geofences and hands-free handling; the location frequency follows. */
    fun onTaskStarted(task: evlaria.models.Task) {
        handsFree?.onTaskStarted(task.id)
        // The geofence generator takes the tasks package Task type. A task of another
        // evlaria.models.Task type gets only hands-free and frequency handling.
        if (running && task is Task) geofenceRequestManager.addGeofences(taskGeofenceGenerator.getGeofenceForFutureWayPoints(task))
        // Always called; it does nothing while stopped.
        onLocationFrequencyChanged()
    }

    /** The driver left [wayPointId]: its geofences go, and the waypoints that come next get theirs. */
    fun onWaypointLeft(wayPointId: Long, nextWayPointId: Long) {
        // Example: leaving waypoint 10 with next 11 drops tracking and geofences of 10. It then
        // adds the future waypoint geofences of the task that owns 11.
        regionTracker.clearWaypoint(wayPointId)
        removeTaskGeofences { it.wayPointId == wayPointId }
        // A null provider, or no task for the next id, means nothing is added.
        val task = waypointProvider?.getTaskByWaypointId(nextWayPointId)
        if (running && task != null) geofenceRequestManager.addGeofences(taskGeofenceGenerator.getGeofenceForFutureWayPoints(task))
        onLocationFrequencyChanged()
    }

    fun onTaskRemoved(taskId: Long) {
        regionTracker.clearTask(taskId)
        removeTaskGeofences { it.taskId == taskId }
        onLocationFrequencyChanged()
    }

    private fun removeTaskGeofences(which: (TaskGeofence) -> Boolean) {
        // Only TaskGeofence entries are matched, so home geofences stay; the predicate picks them
        // by waypoint or task id.
        val ids = geofenceRequestManager.geofences.values.filterIsInstance<TaskGeofence>().filter(which).map { it.requestId }
        // No removal request is sent when nothing matches.
        if (ids.isNotEmpty()) geofenceRequestManager.removeGeofences(ids)
    }

    fun onLocationFrequencyChanged() {
        if (running) frequency.onLocationUpdateBaseFrequencyChanged()
    }

    /** Each fix of the shift: speed, driving state and traffic. */
    fun onLocationChanged(location: Location) {
        // Speed must be computed before previousFix is overwritten, or it would compare the fix
        // with itself.
        speed.update(location, previousFix)
        previousFix = location
        trafficDetector.onLocationChanged(location)
        parking.checkStateOnSpeedChange()
        // Region tracking runs last, so previousFix already holds this fix when it raises a
        // trigger and onRegionTrigger reads it.
        regionTracker.onLocationChanged(location)
    }

    //region region detection by GPS fixes (WaypointLocationTracker)

    override fun onTriggerForEnterRegion(triggerType: Int) = onRegionTrigger(triggerType, enter = true)

    override fun onTriggerForExitRegion(triggerType: Int) = onRegionTrigger(triggerType, enter = false)

    /** Reports the task geofences that the last fix is in (or out of) as a region detection, once each. */
    private fun onRegionTrigger(triggerType: Int, enter: Boolean) {
        // Without any fix yet, the trigger reports nothing.
        val fix = previousFix ?: return
        geofenceRequestManager.geofences.values.filterIsInstance<TaskGeofence>().filter {
            // The radius is rounded to the nearest whole value, e.g. 99.6 becomes 100, before the
            // distance check.
            val inside = LocationUtil.isWithinDistance(it.latitude, it.longitude, fix.latitude, fix.longitude, Math.round(it.radius))
            // Enter triggers pick enter-transition geofences that contain the fix; exit triggers
            // pick exit-transition geofences that do not.
            if (enter) it.isEnterTransition && inside else it.isExitTransition && !inside
        }.filter { regionsDetected.add(it.requestId) }.forEach {
            val gps = BringgGeofence.gpsGeofence(TaskGeofence(it.taskId, it.wayPointId, it.latitude, it.longitude, it.radius,
                it.transitionType, it.isSilent))
            val alert = SmartAlertData(gps, fix)
            // Sent on the network executor, off the calling thread, as one step item stamped with
            // the alert's trigger time.
            executors.network().execute { apiManager.reportRegionDetection(mutableListOf(StepItem(triggerType, alert.triggeredTs, alert)), alert) }
        }
    }

    //endregion

    //region charger

    override fun onChargerConnected() = onCharger(PowerConnectionReceiver.PREF_STARTED_CHARGING_AT, TRIGGERED_BY_CHARGER_CONNECTED)

    override fun onChargerDisconnected() = onCharger(PowerConnectionReceiver.PREF_STOPPED_CHARGING_AT, TRIGGERED_BY_CHARGER_DISCONNECTED)

    /** The charger is one of the triggers of the driving or parking state, as the car's bluetooth is. */
    private fun onCharger(key: String, triggeredBy: String) {
        // Stores the current time under the key of this event, then re-checks the driving state
        // tagged with the event's name.
        storage.save(key, System.currentTimeMillis())
        parking.checkState(triggeredBy)
    }

    //endregion

    //region speed and activity

    override fun getUserSpeed(): UserSpeed = UserSpeed(speed)

    /**
     * Read from the configuration on every call, so a configuration change takes effect on the
     * next read.
     */
    override fun getActivityDetectionConfig(): ActivityDetectionConfig = configProvider.configuration.activityDetectionConfig

    /** Driving counts as in a vehicle and parking as still, as Play services names activities. */
    override fun getCurrentUserActivity(): Int = activity

    /**
     * triggeredBy is not used; only the activity type is stored.
     */
    override fun onDrivingDetected(triggeredBy: String) = onActivity(DetectedActivity.IN_VEHICLE)

    override fun onParkingDetected(triggeredBy: String) = onActivity(DetectedActivity.STILL)

    private fun onActivity(type: Int) {
        // Repeats of the same activity are dropped, so the traffic detector and reporter only see
        // changes.
        if (activity == type) return
        activity = type
        // Always passed with confidence 100.
        trafficDetector.onActivityChangeEvent(type, FULL_CONFIDENCE)
        activityReporter.reportActivityChange(type)
    }

    //endregion

    //region traffic

    override fun onTrafficDetected(trafficType: Int) = trafficProvider.trafficDetected(trafficType)

    /**
     * Suspicion is only logged; traffic is reported only once detected.
     */
    override fun onTrafficSuspected() = BringgLog.info(TAG, "traffic suspected")

    override fun onOutOfTraffic() = trafficProvider.outOfTraffic()

    override fun onTrafficSuspicionEnd() = BringgLog.info(TAG, "traffic suspicion ended")

    //endregion

    //region geofences and homes

    override val currentGeofences: Collection<BringgGeofence>
        get() = geofenceRequestManager.geofences.values.toList()

    /**
     * The region tracker gets each new geofence, so fixes are checked against it too.
     */
    override fun onGeofenceAdded(geofence: BringgGeofence) {
        BringgLog.info(TAG, "geofence added, id=${geofence.requestId}")
        regionTracker.add(listOf(geofence))
    }

    /**
     * Freeing the id lets a later geofence with the same id be reported again.
     */
    override fun onGeofenceRemoved(id: String) {
        BringgLog.info(TAG, "geofence removed, id=$id")
        regionsDetected.remove(id)
    }

    override fun onGeofencesCleared() = BringgLog.info(TAG, "geofences cleared")

    /**
     * Errors are only logged; no retry happens here.
     */
    override fun onError(errorCode: Int, message: String?) =
        BringgLog.error(TAG, "geofencing failed, code=$errorCode, message=$message")

    override fun onGotHome() {
        // Picks the first listed home that homeManager says the driver is in; with none, nothing
        // is sent and lastHomeId keeps its value.
        val home = homeManager.getHomeList().firstOrNull { homeManager.isInHome(it.id) } ?: return
        // Kept for onLeftHome, which has no home of its own to look up.
        lastHomeId = home.id
        // The Wi-Fi result is built against the last known location.
        val wifi = wifiDetector.createHomeDetectionResult(home, locationProvider.lastLocation)
        // The home id goes both inside the report model and as its own argument, with the current
        // shift's id.
        apiManager.gotHome(GotHomeReportModel(home.id, homeManager.getHomeState().name, wifi), deviceId, home.id,
            shiftActions.shift.id)
    }

    /**
     * Reports the home remembered by onGotHome; the last argument is always null.
     */
    override fun onLeftHome() = apiManager.leftHome(deviceId, shiftActions.shift.id, lastHomeId, null)

    //endregion

    private companion object {
        const val TAG = "SdkLocationServices"
        // The confidence passed with every driving or parking activity change in onActivity.
        const val FULL_CONFIDENCE = 100
        // These trigger names are the names of the callbacks they come from, passed to the parking
        // state check.
        const val TRIGGERED_BY_CHARGER_CONNECTED = "onChargerConnected"
        const val TRIGGERED_BY_CHARGER_DISCONNECTED = "onChargerDisconnected"
    }
}
