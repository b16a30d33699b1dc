/*
 * Keeps the waypoints of tasks held in memory in step with realtime events, holding no state
 * beyond the two injected collaborators. Each entry point looks the task up through TaskProvider,
 * then the waypoint by id, and drops the event if either is missing. Added and updated events take
 * both ids from the JSON payload, change the task in place and only then notify the callback.
 * Viewed events get the ids as arguments and change nothing, so they only notify.
 */
package evlaria.connection.realtime.api

import evlaria.gson.util.GsonUtil
import evlaria.logging.BringgLog
import evlaria.models.WayPointUpdatedDataFromEvent
import evlaria.models.tasks.Waypoint
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.TaskProvider
import evlaria.util.annotations.Mockable
import org.json.JSONException
import org.json.JSONObject

/**
 * Applies waypoint events to the tasks in memory and reports each real change to
 * [RemoteTaskEventsCallback]. Each payload is the waypoint object, with its task in "task_id";
 * events for tasks or waypoints not held locally are dropped.
 */
@Mockable
open class WaypointEventHandler(
    private val taskProvider: TaskProvider,
    private val taskEventsCallback: RemoteTaskEventsCallback,
) : RemoteWaypointEventHandler {

    override fun onWaypointAdded(args: JSONObject) {
        // optLong gives 0 when "task_id" is missing or not a number, so such a payload looks up
        // task id 0.
        val taskId = args.optLong("task_id")
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.warn(TAG, "waypoint added - task not found locally, taskId=$taskId")
            return
        }
        // A repeated added event for a waypoint the task already holds is dropped, so the callback
        // fires once per waypoint id.
        if (task.getWayPointById(args.optLong("id")) != null) {
            BringgLog.info(TAG, "waypoint added - waypoint already exists, taskId=$taskId, waypointId=${args.optLong("id")}")
            return
        }
        // A payload the Waypoint constructor rejects is dropped before the task is touched.
        val waypoint = try {
            Waypoint(args)
        } catch (e: JSONException) {
            BringgLog.error(TAG, "waypoint added - invalid waypoint, payload=$args")
            return
        }
        // The waypoint is on the task before listeners hear of it.
        task.addWayPoint(waypoint)
        taskEventsCallback.onWaypointAdded(task, waypoint)
    }

    override fun onWayPointUpdated(args: JSONObject) {
        val taskId = args.optLong("task_id")
        val waypointId = args.optLong("id")
        val task = taskProvider.getTaskById(taskId)
        val waypoint = task?.getWayPointById(waypointId)
        if (task == null || waypoint == null) {
            BringgLog.warn(TAG, "waypoint updated - not found locally, taskId=$taskId, waypointId=$waypointId")
            return
        }
        val updateData = GsonUtil.fromJson(args.toString(), WayPointUpdatedDataFromEvent::class.java)
        // The callback runs only when updateFromEvent returns true.
        if (waypoint.updateFromEvent(updateData)) {
            taskEventsCallback.onWaypointUpdate(task, waypoint)
        }
    }

    override fun onWayPointViewed(taskId: Long, waypointId: Long) {
        val task = taskProvider.getTaskById(taskId)
        val waypoint = task?.getWayPointById(waypointId)
        if (task == null || waypoint == null) {
            BringgLog.warn(TAG, "waypoint viewed - not found locally, taskId=$taskId, waypointId=$waypointId")
            return
        }
        taskEventsCallback.onWaypointViewed(task, waypoint)
    }

    companion object {
        private const val TAG = "WaypointEventHandler"
    }
}
