/*
 * Waypoint request carrying a free-text comment with the task and waypoint ids.
 */
package evlaria.content.actions

class InventoryCommentAsyncRequestData(taskId: Long, wayPointId: Long,val comment: String): WaypointActionAsyncRequestData(taskId, wayPointId)
