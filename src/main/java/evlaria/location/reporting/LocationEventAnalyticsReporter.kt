/*
 * Tracks idle periods between parking and driving callbacks and reports the long ones. On parking,
 * a START_IDLE event is recorded unless there is no last location, the user is in any home, or the
 * location lies inside a task geofence's check-in radius. On driving, a recorded start older than
 * five minutes is queued on the network executor with a new STOP_IDLE event. The start is then
 * cleared. idleTimeStartEvent is the only state shared between the two callbacks.
 */
package evlaria.location.reporting

import analytics.location.tasks.LocationEventReportTask
import android.location.Location
import androidx.annotation.VisibleForTesting
import evlaria.SDKExecutors
import evlaria.analytics.events.LocationEvent
import evlaria.connection.http.api.AnalyticsApi
import evlaria.controllers.LastLocationProvider
import evlaria.location.activityDetection.ParkingDrivingStateListener
import evlaria.location.geofence.GeofenceProvider
import evlaria.location.home.HomeStateProvider
import evlaria.logging.BringgLog
import evlaria.providers.ConfigProvider
import evlaria.util.LocationUtil
import evlaria.util.annotations.Mockable
import java.util.concurrent.TimeUnit

/**
 * Reports user events
 */
@Mockable
open class LocationEventAnalyticsReporter(
    private val configProvider: ConfigProvider,
    private val homeStateProvider: HomeStateProvider,
    private val lastLocationProvider: LastLocationProvider,
    private val geofenceListProvider: GeofenceProvider,
    internal val api: AnalyticsApi,
    private val executors: SDKExecutors
) : ParkingDrivingStateListener {
    private val tag = "LocationEventAnalyticsReporter"

    //Config
    private val idleTimeThresholdMillis: Long = TimeUnit.MINUTES.toMillis(5)

    /**
     * Start event of the open idle period, or null when none is open.
     */
    var idleTimeStartEvent: LocationEvent? = null

    override fun onParkingDetected(triggeredBy: String) {
        // A repeated parking callback keeps the first start event, so idle time counts from the
        // earliest parking.
        if (idleTimeStartEvent != null) {
            BringgLog.debug(
                tag,
                "startIdleTime: no need to start idle time, it has already started"
            )
            return
        }
        val lastLocation = lastLocationProvider.lastLocation
        // The null-location branch comes first, so the geofence check always receives a non-null
        // location.
        when {
            lastLocation == null -> BringgLog.error(
                tag,
                "startIdleTime: idle time not started (location is null)"
            )
            homeStateProvider.isInAnyHome() -> {
                /* do nothing */
            }
            isInsideTaskGeofence(lastLocation) -> {
                /* do nothing */
            }
            else -> {
                setIdleTimeStartEvent(triggeredBy)
            }
        }
    }

    @VisibleForTesting
    fun isInsideTaskGeofence(location: Location): Boolean {
        // Returns true at the first task geofence closer than the configured radius. With radius
        // 100, a distance of 80 gives true and a distance of 100 gives false. An empty list gives
        // false.
        geofenceListProvider.currentGeofences.filter { it.isTaskGeofence }.forEach { geofence ->
            val taskCheckInGeofenceRadius = configProvider.getConfiguration().checkInGeofenceRadius
            val distance = LocationUtil.distanceBetween(location, geofence.latitude, geofence.longitude)

            if (distance < taskCheckInGeofenceRadius) {
                return true
            }
        }
        return false
    }

    override fun onDrivingDetected(triggeredBy: String) {
        // With a start at t, driving at t+4 min sends nothing, while driving at t+6 min sends the
        // start and stop pair.
        if (shouldReportIdleTime()) {
            executors.network().execute(
                LocationEventReportTask(
                    this,
                    idleTimeStartEvent!!,
                    LocationEvent(LocationEvent.Type.STOP_IDLE, triggeredBy)
                )
            )
        }
        // This runs whether or not a report was sent, so the next parking opens a fresh period.
        idleTimeStartEvent = null
    }

    @VisibleForTesting
    fun setIdleTimeStartEvent(triggeredBy: String) {
        idleTimeStartEvent = LocationEvent(LocationEvent.Type.START_IDLE, triggeredBy)
    }

    @VisibleForTesting
    fun shouldReportIdleTime(): Boolean =
            if (idleTimeStartEvent != null) {
                val currentTime = System.currentTimeMillis()
                (currentTime - idleTimeStartEvent!!.timestamp) > idleTimeThresholdMillis
            } else {
                false
            }

}
