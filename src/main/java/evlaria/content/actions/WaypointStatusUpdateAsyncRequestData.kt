/*
 * Carries a waypoint status change request built from a task and a waypoint. It hands their ids to
 * WaypointActionAsyncRequestData and records the creation time and the task's current waypoint id.
 */
package evlaria.content.actions

import com.google.gson.JsonObject
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

class WaypointStatusUpdateAsyncRequestData(val task: Task,
                                           val waypoint: Waypoint,
                                           val type: Int,
                                           val params: JsonObject?) : WaypointActionAsyncRequestData(task.id, waypoint.id) {
    val actionTimestamp: Long = System.currentTimeMillis()
    /**
     * Read once at construction, so later changes to the task's current waypoint leave this value
     * unchanged.
     */
    val currentWayPointId: Long = task.currentWayPointId

    /**
     * Same request without extra parameters; params is null.
     */
    constructor(task: Task, waypoint: Waypoint, type: Int) : this(task, waypoint, type, null)
}
