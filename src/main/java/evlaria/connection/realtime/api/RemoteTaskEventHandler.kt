package evlaria.connection.realtime.api

import evlaria.content.ResultCallback
import evlaria.driver.model.result.MassTaskRemoveResult
import evlaria.driver.model.result.TaskRemoveResult
import evlaria.models.CancellationReason
import org.json.JSONObject

/**
 * Applies task events from the realtime server to the local tasks; JSON arguments are the raw
 * event payloads.
 */
interface RemoteTaskEventHandler {

    fun onTaskRemovedEvent(taskId: Long, cancellationReason: CancellationReason?, callback: ResultCallback<TaskRemoveResult>)

    fun onTaskRemovedEvent(taskIds: LongArray, cancellationReason: CancellationReason?, callback: ResultCallback<MassTaskRemoveResult>)

    fun onTaskUpdated(updatedTask: JSONObject)

    fun onNewTask(task: JSONObject)

    fun onNewTaskToGrab(task: JSONObject)

    fun onNewBroadcastedTask(task: JSONObject)

    fun onNewNote(taskId: Long, wayPointId: Long, noteId: Long, authorUserId: Long)

    fun onRefreshTaskRequest(taskId: Long)
}
