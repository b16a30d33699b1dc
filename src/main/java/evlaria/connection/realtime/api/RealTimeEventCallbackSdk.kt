package evlaria.connection.realtime.api

import evlaria.models.CancellationReason
import org.json.JSONObject

/**
 * Receives realtime events. Methods taking a JSONObject get the raw event payload.
 */
interface RealTimeEventCallbackSdk {

    fun onNewTask(args: JSONObject)

    fun onNewTaskToGrab(args: JSONObject)

    fun onNewBroadcastedTask(args: JSONObject)

    fun onRunUpdate(args: JSONObject)

    /**
     * A single removal carries no cancellation reason, unlike onMassRemoveTasks.
     */
    fun onTaskRemoved(taskId: Long)

    fun onTaskUpdate(args: JSONObject)

    /**
     * cancellationReason is null when the mass removal comes without a reason.
     */
    fun onMassRemoveTasks(taskIds: LongArray, cancellationReason: CancellationReason?)

    /**
     * Carries no payload. Only the arrival of the event matters.
     */
    fun onTestEvent()

    /**
     * Carries no payload, so the new configuration is not part of the event.
     */
    fun onConfigUpdated()

    /**
     * Notification that a new waypoint has been added to a task.
     * @param args JSONObject describing the added waypoint.
     */
    fun onWayPointAdded(args: JSONObject)

    /**
     * Notification that a task's data needs to be refreshed.
     * @param taskId The ID of the task to refresh.
     */
    fun onRefreshTaskRequest(taskId: Long)

    /**
     * Notification that a waypoint's data or status has changed.
     * @param args JSONObject describing the updated waypoint.
     */
    fun onWayPointUpdated(args: JSONObject)

    /**
     * Notification that a specific waypoint has been viewed.
     * @param taskId The ID of the task.
     * @param waypointId The ID of the waypoint that was viewed.
     */
    fun onWayPointViewed(taskId: Long, waypointId: Long)

    /**
     * Called when a new note is received for a specific task and waypoint.
     * @param taskId The ID of the task.
     * @param wayPointId The ID of the associated waypoint.
     * @param noteId The unique identifier of the new note.
     * @param authorUserId The ID of the user who authored the note.
     */
    fun onNewNote(taskId: Long, wayPointId: Long, noteId: Long, authorUserId: Long)

    /**
     * Called when a new message is received.
     * @param messageId The unique identifier of the message.
     * @param author The author of the message.
     * @param message The content of the message.
     * @param time The timestamp of the message.
     */
    fun onNewMessage(messageId: Long, author: String, message: String, time: Long)


    /**
     * Notification that a driver's break state has changed.
     * @param args JSONObject describing the break update.
     */
    fun onBreakUpdated(args: JSONObject)

}
