/*
 * Open base for waypoint requests that target one note by its id.
 */
package evlaria.content.actions

open class NoteActionAsyncRequest(taskId: Long, waypointId: Long, val noteId: Long): WaypointActionAsyncRequestData(taskId, waypointId)
