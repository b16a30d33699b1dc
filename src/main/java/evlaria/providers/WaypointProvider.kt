/*
 * Looks up a waypoint, or a task, by waypoint id; both nullable.
 */
package evlaria.providers

import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

interface WaypointProvider {
    fun getWayPoint(waypointId: Long): Waypoint?
    fun getTaskByWaypointId(wayPointId: Long): Task?
}
