/*
 * Adds a waypoint id to the task id; wayPointId is open so subclasses can override it.
 */
package evlaria.content.actions

open class WaypointActionAsyncRequestData(taskId: Long, open val wayPointId: Long): TaskActionAsyncRequestData(taskId){

}
