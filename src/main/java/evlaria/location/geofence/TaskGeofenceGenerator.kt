package evlaria.location.geofence

import com.google.android.gms.location.Geofence
import evlaria.models.Task
import evlaria.providers.ConfigProvider
import evlaria.util.annotations.Mockable

/**
 * Makes the waypoint geofences of tasks: an enter geofence on the check-in radius and an exit
 * geofence on the checkout radius, each left out when the waypoint turns that automatic action off.
 */
@Mockable
open class TaskGeofenceGenerator(
    private val configProvider: ConfigProvider,
    private val geofenceProvider: GeofenceProvider
) {

    /** Play services keeps at most [MAX_GEOFENCES] geofences per app. */
    fun allowMoreFutureGeofences(): Boolean = geofenceProvider.currentGeofences.size < MAX_GEOFENCES

    /**
     * Geofences for the waypoints of the task that are not done yet, in route order, as many as
     * there is room for next to the registered ones.
     */
    fun getGeofenceForFutureWayPoints(task: Task): List<TaskGeofence> {
        val config = configProvider.configuration
        val room = MAX_GEOFENCES - geofenceProvider.currentGeofences.size
        return task.wayPoints.filter { !it.isDone }.flatMap { waypoint ->
            listOfNotNull(
                if (waypoint.isAutoCheckIn == false) null
                else TaskGeofence(task.id, waypoint.id, waypoint.lat, waypoint.lng,
                    config.checkInGeofenceRadius.toFloat(), Geofence.GEOFENCE_TRANSITION_ENTER, false),
                if (waypoint.isAutoCheckout == false) null
                else TaskGeofence(task.id, waypoint.id, waypoint.lat, waypoint.lng,
                    config.checkoutGeofenceRadius.toFloat(), Geofence.GEOFENCE_TRANSITION_EXIT, false)
            )
        }.take(maxOf(room, 0))
    }

    companion object {
        const val MAX_GEOFENCES = 100
    }
}
