/*
 * Indexes task geofences by waypoint and waypoint ids by task, then checks each location update
 * against them. add fills both maps, and clearTask uses the task index to drop the geofence sets
 * of that task's waypoints. onLocationChanged runs the distance checks on the computation executor
 * and calls the region monitor for each matching enter or exit transition.
 */
package evlaria.location.regiondetection

import android.location.Location
import com.google.android.gms.location.LocationListener
import evlaria.location.geofence.BringgGeofence
import evlaria.location.geofence.TaskGeofence
import evlaria.util.Executors
import evlaria.util.LocationUtil
import evlaria.util.annotations.Mockable
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

@Mockable
open class WaypointLocationTracker(private val regionMonitor: RegionMonitor, private val executors: Executors)
    : LocationListener {

    private val taskGeofencesByWaypoint = ConcurrentHashMap<Long, Set<TaskGeofence>>()
    private val waypointIdsByTask = ConcurrentHashMap<Long, Set<Long>>()

    fun add(geofenceList: Collection<BringgGeofence>) {
        geofenceList.filterIsInstance<TaskGeofence>().forEach {
            // Sets are replaced with plus rather than changed in place. Example: geofences for
            // task 7 at waypoints 1 and 2 give waypointIdsByTask[7] = {1, 2}.
            waypointIdsByTask[it.taskId] = waypointIdsByTask[it.taskId]?.plus(it.wayPointId) ?: hashSetOf(it.wayPointId)
            taskGeofencesByWaypoint[it.wayPointId] = taskGeofencesByWaypoint[it.wayPointId]?.plus(it) ?: hashSetOf(it)
        }
    }

    fun clearWaypoint(wayPointId: Long) {
        // TODO in case of 2 tasks with same waypoint id, removing one will remove the two of them
        taskGeofencesByWaypoint.remove(wayPointId)
    }

    /**
     * An unknown task id does nothing.
     */
    fun clearTask(taskId: Long) {
        waypointIdsByTask[taskId]?.forEach {
            clearWaypoint(it)
        }
    }

    override fun onLocationChanged(location: Location) {
        if (location == null) { return }

        executors.computation().execute {
            // Each set is copied to an array before iterating, and the radius is rounded to whole
            // units for the distance check.
            taskGeofencesByWaypoint.values.forEach { set ->
                set.toTypedArray().forEach { taskGeofence ->

                    val isWithinDistance = LocationUtil.isWithinDistance(taskGeofence.latitude,
                                                                         taskGeofence.longitude,
                                                                         location.latitude,
                                                                         location.longitude,
                                                                         taskGeofence.radius.roundToInt())
                    // Enter fires on every update inside the radius and exit on every update
                    // outside it, not only when the boundary is crossed; a geofence with neither
                    // flag triggers nothing.
                    when {
                        taskGeofence.isEnterTransition && isWithinDistance -> {
                            regionMonitor.onTriggerForEnterRegion(3)
                        }

                        taskGeofence.isExitTransition && !isWithinDistance -> {
                            regionMonitor.onTriggerForExitRegion(3)
                        }
                    }
                }
            }
        }
    }
}
