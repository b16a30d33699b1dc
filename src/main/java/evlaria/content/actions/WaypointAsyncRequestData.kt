/*
 * Carries a task and a waypoint, taking both ids from them.
 */
package evlaria.content.actions

import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

class WaypointAsyncRequestData(val task: Task, val wayPoint: Waypoint): WaypointActionAsyncRequestData(task.id, wayPoint.id){
    /**
     * Set from the wall clock when the request object is built.
     */
    val actionTimestamp: Long = System.currentTimeMillis()
}
