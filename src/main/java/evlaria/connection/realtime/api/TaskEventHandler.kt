/*
 * Reacts to realtime task events by comparing each incoming payload or id with the task held in
 * memory by the TaskProvider, then removing, refetching, updating or adding that task and
 * reporting the outcome to the RemoteTaskEventsCallback. Update events flow from onTaskUpdated
 * into updateTaskIfItWasChanged, which either drops the event, refetches the task, or lets the
 * local Task merge the JSON and answers through an UpdateTaskListener that starts, arrives or
 * forwards changes. New-task events share addTaskFromEvent, which validates the payload and hands
 * off to onTaskAdded to register future geofences in route mode. Note events fetch the note on the
 * network executor, and a synchronized set of note ids keeps two fetches of the same note from
 * running together.
 */
package evlaria.connection.realtime.api

import evlaria.connection.http.api.ApiManager
import evlaria.content.ResultCallback
import evlaria.content.inventory.InventoryUpdateExecutor
import evlaria.customer.FetchTaskCallback
import evlaria.driver.model.result.MassTaskRemoveResult
import evlaria.driver.model.result.NoteResult
import evlaria.driver.model.result.TaskRemoveResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.location.geofence.TaskGeofenceGenerator
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.CancellationReason
import evlaria.models.InventoryItem
import evlaria.models.NoteData
import evlaria.models.Scan
import evlaria.models.tasks.Task
import evlaria.models.tasks.UpdateTaskListener
import evlaria.models.tasks.Waypoint
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.providers.ConfigProvider
import evlaria.providers.GeofenceRegistrationProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskFetcherProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.TaskMemoryStorage
import evlaria.util.Executors
import evlaria.util.annotations.Mockable

import java.util.Locale

import org.json.JSONObject

/**
 * handles changes in task and waypoints and notifies [RemoteTaskEventsCallback] given
 * there was an actual change was detected.
 */
@Mockable
open class TaskEventHandler(
    private val configProvider: ConfigProvider,
    private val taskProvider: TaskProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val taskMemoryStorage: TaskMemoryStorage,
    private val taskEventsCallback: RemoteTaskEventsCallback,
    private val localUserProvider: LocalUserProvider,
    private val taskFetcherProvider: TaskFetcherProvider,
    private val taskGeofenceGenerator: TaskGeofenceGenerator,
    private val geofenceRegistrationProvider: GeofenceRegistrationProvider,
    private val apiManager: ApiManager,
    private val executors: Executors,
    private val provider: TaskEventHandlerProviders,
    private val inventoryUpdateExecutor: InventoryUpdateExecutor,
) : RemoteTaskEventHandler {

    /**
     * Ids of notes whose fetch has been claimed, guarded by synchronizing on the set itself
     * because onNewNote adds from the caller's thread while the network task removes from another.
     * Only a failed fetch removes an id again.
     */
    private val fetchingNoteIds: MutableSet<Long> = hashSetOf()

    /**
     * Every path calls the callback exactly once and synchronously. A non-positive id and an id
     * not found in memory both answer TASK_NOT_FOUND. Otherwise the task is cancelled in storage,
     * the removal is announced, and the result carries the task id.
     */
    override fun onTaskRemovedEvent(taskId: Long, cancellationReason: CancellationReason?, callback: ResultCallback<TaskRemoveResult>) {
        if (taskId <= 0) {
            BringgLog.error(TAG, "invalid task id for remove task from event, taskId=$taskId")
            callback.onResult(TaskRemoveResult(TaskRemoveResult.Error.TASK_NOT_FOUND))
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.info(TAG, "task remove - task no longer exists in memory: taskId=$taskId")
            callback.onResult(TaskRemoveResult(TaskRemoveResult.Error.TASK_NOT_FOUND))

            return
        }

        removeTask(task, cancellationReason)
        callback.onResult(TaskRemoveResult(taskId = taskId))
    }

    /**
     * Ids at or below zero are dropped, and ids not in memory are only logged, so the result lists
     * only tasks that were actually removed. For example, ids [5, 0, 9] with only 9 loaded gives
     * taskIds = {9}. The callback is always called, even when nothing matched.
     */
    override fun onTaskRemovedEvent(
        taskIds: LongArray,
        cancellationReason: CancellationReason?,
        callback: ResultCallback<MassTaskRemoveResult>
    ) {
        // All lookups finish before any removal starts.
        val localTasks = mutableSetOf<Task>()

        taskIds.filter { it > 0 }.forEach { taskId ->
            val localTask = taskProvider.getTaskById(taskId)
            if (localTask == null) {
                BringgLog.info(TAG, "mass remove task not found locally, taskId=$taskId")
            } else {
                localTasks.add(localTask)
            }
        }

        val removedTaskIds = mutableSetOf<Long>()

        localTasks.forEach { task ->
            val taskId = task.id
            removedTaskIds.add(taskId)
            removeTask(task, cancellationReason)
        }

        callback.onResult(MassTaskRemoveResult(taskIds = removedTaskIds))
    }

    /**
     * Entry point for task update events. Events for another user are dropped: a missing user_id
     * is read as 0 and compared with the local id, which is -1 with no local user. After that, id
     * 0 is ignored, a non-empty group leader id removes the task, statuses 7 and 4 remove it
     * fully, and everything else goes to change detection.
     */
    override fun onTaskUpdated(updatedTask: JSONObject) {
        if (updatedTask.optLong("user_id", 0L) != currentUserId()) {
            return
        }
        val taskId = updatedTask.optLong("id")
        val newStatus = updatedTask.optInt("status", -1)

        if (taskId == 0L) {
            BringgLog.debug(TAG, "task update ignored; id: $taskId, status: $newStatus")
            return
        }

        // Here the task is only reported as removed to the callback; it is not cancelled in task
        // storage the way removeTask would cancel it.
        if (!Task.isGroupLeaderIdEmpty(updatedTask)) {
            BringgLog.info(TAG, "task update - task became part of a group, removing taskId=$taskId")
            taskEventsCallback.onTaskRemoved(taskId)
            return
        }

        if (newStatus == 7 || newStatus == 4) {
            BringgLog.info(TAG, "task update - task status=$newStatus, removing taskId=$taskId")
            removeTaskById(taskId)
            return
        }

        updateTaskIfItWasChanged(updatedTask, taskId, newStatus)
    }

    /**
     * Decides what an update means for the local task, and the branch order matters. A missing or
     * rejected task only logs. A real status change removes the task (4, 7, 8) or refetches it. A
     * task without waypoints is refetched and re-added, and one whose waypoints are all done only
     * logs. Otherwise the JSON is merged into the local task.
     */
    open fun updateTaskIfItWasChanged(updatedTask: JSONObject, taskId: Long, updatedStatus: Int) {
        val localTask = taskProvider.getTaskById(taskId)
        // Read up front because both the regression check and the remote arrive below use it; it
        // is 0 when absent.
        val activeWayPointId = updatedTask.optLong("active_way_point_id", 0)
        // statuses 6, 1 and a missing status (-1) do not count as a status change
        val isStatusChanged = localTask != null && updatedStatus != 6 && updatedStatus != 1
                && updatedStatus != -1 && updatedStatus != localTask.status
        // The rejected check comes first, so isStatusChanged is never acted on for a rejected
        // task.
        if (localTask == null || localTask.isRejected()) {
            BringgLog.warn(TAG, "update task: no longer exist. id: $taskId")
        } else if (isStatusChanged) {
            // Example: local status 2 and update status 5 make isStatusChanged true, the mismatch
            // is reported as a non-fatal, and since 5 is not 4, 7 or 8 the task is refetched.
            val errorMessage =
                "update task: task status changed, updated task json=$updatedTask, local task=$localTask"
            BringgLog.nonFatal(TAG, errorMessage, Throwable(errorMessage))

            if (updatedStatus == 4 || updatedStatus == 7 || updatedStatus == 8) {
                removeTaskById(taskId)
            } else {
                taskFetcherProvider.getTaskFetcher().fetchTask(taskId)
            }
        } else if (localTask.wayPoints.isEmpty()) {
            // With no waypoints the local copy cannot be compared, so the full task is fetched and
            // passed through onTaskAdded, which also registers geofences; a failed fetch is only
            // logged.
            taskFetcherProvider.getTaskFetcher().fetchTask(taskId, object : FetchTaskCallback {
                override fun onFetchTaskSuccess(task: Task) {
                    onTaskAdded(task)
                }

                override fun onFetchTaskFailure(errorCode: Int) {
                    BringgLog.error(TAG, "update task: failed to fetch task, id=$taskId")
                }
            })
        } else if (localTask.areAllWayPointsDone()) {
            BringgLog.error(TAG, "update task: all waypoints are done, taskId=$taskId")
        } else {
            // Guards against events that would move the task backwards. For example, with local
            // current waypoint 12 and an event whose active waypoint 10 is done, the event is
            // ignored. If waypoint 10 were not done, or not found on the task, the merge would
            // proceed.
            val newActiveWaypoint = localTask.getWayPointById(activeWayPointId)
            val isActiveWaypointBeforeCurrent =
                newActiveWaypoint != null && newActiveWaypoint.id < localTask.currentWayPointId
                        && newActiveWaypoint.isDone
            if (isActiveWaypointBeforeCurrent) {
                val message = String.format(
                    Locale.US,
                    "updateTaskIfItWasChanged(): ignoring task update event. event will revert task %d from active wp %d back to %d",
                    taskId, localTask.currentWayPointId, activeWayPointId
                )
                BringgLog.error(TAG, "update task: message:$message")
                BringgLog.nonFatal(Throwable(message))

                // Even when the waypoint move is rejected, a different run_id (0 when absent) is
                // still applied and announced.
                val newRunId = updatedTask.optLong("run_id", 0)
                if (newRunId != localTask.runId) {
                    localTask.setRunId(newRunId)
                    taskEventsCallback.onTaskUpdated(localTask)
                }
            } else {
                // Status and current waypoint are captured before the merge, so onTaskChanged can
                // tell whether the merge moved either of them.
                val oldStatus = localTask.status
                val oldCurrentWaypoint = localTask.currentWayPoint
                val config = configProvider.getConfiguration()
                // The merge mutates localTask in place. The feature flag decides whether rejected
                // inventory is copied, and the listener receives the outcome.
                localTask.updateTaskIfItWasChanged(
                    updatedTask, updatedStatus,
                    config.featureFlags.copyRejectedInventoryOnTaskUpdate(),
                    object : UpdateTaskListener {
                        // A server-driven status change is replayed through local actions. Status
                        // 2 starts the task, and status 3 arrives at the waypoint named by
                        // active_way_point_id; both pass the constant 3 and only log their
                        // results. Any other status is written straight onto the task and
                        // announced.
                        override fun onTaskStatusChanged(serverStatus: Int) {
                            when (serverStatus) {
                                2 -> {
                                    BringgLog.info(
                                        LogTag.TASK_START,
                                        "task was remotely started from task update event"
                                    )
                                    provider.getTaskActions().startTask(
                                        localTask.id,
                                        3,
                                        object : ResultCallback<TaskStartResult> {
                                            override fun onResult(result: TaskStartResult) {
                                                BringgLog.info(
                                                    LogTag.TASK_START,
                                                    "task was remotely started from task update event, local start result=$result"
                                                )
                                            }
                                        })
                                }
                                3 -> {
                                    BringgLog.info(
                                        LogTag.TASK_ARRIVE,
                                        "task was remotely checked-in from task update event"
                                    )
                                    provider.getWayPointActions().arriveToWayPoint(
                                        localTask.id,
                                        activeWayPointId,
                                        3,
                                        null,
                                        object : ResultCallback<ArriveWaypointResult> {
                                            override fun onResult(result: ArriveWaypointResult) {
                                                BringgLog.info(
                                                    LogTag.TASK_ARRIVE,
                                                    "task was remotely checked-in from task update event, local check-in result=$result"
                                                )
                                            }
                                        })
                                }
                                else -> {
                                    BringgLog.warn(
                                        "TaskEventHandler",
                                        "got task was status update event, new status=$serverStatus"
                                    )

                                    // Unlike statuses 2 and 3, no local action runs here; the
                                    // status is set directly.
                                    localTask.status = serverStatus
                                    taskEventsCallback.onTaskUpdated(localTask)
                                }
                            }
                        }

                        override fun onTaskChanged(
                            isChanged: Boolean,
                            waypointChangeEvents: List<Waypoint>,
                            changedItems: Map<InventoryItem, InventoryItem>?,
                            scansToAdd: Map<InventoryItem, Scan>?
                        ) {
                            val newCurrentWayPointId = localTask.currentWayPointId
                            // Reports a non-fatal when the merge changed the status or the current
                            // waypoint, or when there was no current waypoint before. For example,
                            // old status 2 with old waypoint 10 and a new current waypoint 11 is
                            // reported.
                            if (!(localTask.status == oldStatus && oldCurrentWaypoint != null && newCurrentWayPointId == oldCurrentWaypoint.id)) {
                                val errorMessage =
                                    "update task: task status changed, localStatus=" + oldStatus + ", localCurrentWp=" + oldCurrentWaypoint + " updated task json=" + updatedTask + ", local task=" + localTask
                                BringgLog.nonFatal(TAG, errorMessage, Throwable(errorMessage))
                            }

                            // Only real changes are propagated. Inventory goes first through
                            // batchUpdate, then one onWaypointUpdate is sent per changed waypoint,
                            // or a single onTaskUpdated when no waypoint changed.
                            if (isChanged) {
                                BringgLog.info(
                                    TAG,
                                    "onTaskChanged(): status: $updatedStatus, task_id:$taskId, changedItems=$changedItems"
                                )

                                changedItems?.let {
                                    inventoryUpdateExecutor.batchUpdate(localTask, it, scansToAdd)
                                }

                                // Waypoint updates replace the general task update; for one event
                                // the two are never both sent.
                                if (waypointChangeEvents.isNotEmpty())
                                    for (updatedWaypoint in waypointChangeEvents) {
                                        BringgLog.info(
                                            TAG,
                                            "waypoint changed from realtime event, updated waypoint=$updatedWaypoint"
                                        )
                                        taskEventsCallback.onWaypointUpdate(
                                            localTask,
                                            updatedWaypoint
                                        )
                                    }
                                else
                                    taskEventsCallback.onTaskUpdated(localTask)
                            } else {
                                val ignoredMessage = "task update ignored; status: $updatedStatus"
                            }
                        }
                    })
            }

        }
    }

    /**
     * Only tasks for the current user are added; a missing user_id reads as 0.
     */
    override fun onNewTask(task: JSONObject) {
        if (task.optLong("user_id") != currentUserId()) {
            return
        }
        addTaskFromEvent(task, false)
    }

    /**
     * Grab events skip the user check and are not marked as broadcast.
     */
    override fun onNewTaskToGrab(task: JSONObject) {
        addTaskFromEvent(task, false)
    }

    /**
     * Broadcast events also skip the user check, and their payload is marked is_broadcast = true.
     */
    override fun onNewBroadcastedTask(task: JSONObject) {
        addTaskFromEvent(task, true)
    }

    /**
     * Status 4 is refused first, then a payload missing customer_id, status or id. An existing
     * local task blocks the add unless it is free or canceled, in which case it is replaced by a
     * Task built from the payload. Only a task unknown locally is marked new.
     */
    private fun addTaskFromEvent(taskPayload: JSONObject, isBroadcastTask: Boolean) {
        val taskId = taskPayload.optLong("id", 0L)
        val customerId = taskPayload.optLong("customer_id")
        val status = taskPayload.optInt("status", -1)
        if (status == 4) {
            BringgLog.warn(TAG, "got socket event for add task with status done. taskPayload=$taskPayload")
            return
        }

        if (customerId == 0L || status == -1 || taskId == 0L) {
            BringgLog.warn(TAG, "got socket event for add task with invalid task. taskPayload=$taskPayload")
            return
        }

        val localTask = taskProvider.getTaskById(taskId)
        if (localTask != null && !localTask.isFree && !localTask.isCanceled) {
            BringgLog.warn(
                TAG,
                "got socket event for add task, task already exist locally " + "\nincomingTask=" + taskPayload + "\nexistingTask=" + localTask
            )

            return
        }

        // Written into the payload so that the Task constructed next carries the flag.
        taskPayload.put("is_broadcast", isBroadcastTask)

        val task = Task(taskId, taskPayload)
        if (localTask == null) {
            task.setIsNew(true)
        }

        onTaskAdded(task)
    }

    /**
     * In route mode, an accepted task during a shift gets geofences for its future waypoints. They
     * are added directly when the generator allows more; otherwise the provider's
     * addFutureGeofences(allowRemove = false) is called. The callback is notified afterwards in
     * every case.
     */
    private fun onTaskAdded(task: Task) {
        BringgLog.info(TAG, "onTaskAdded() called with: task_id = [${task.id}]")

        val config = configProvider.getConfiguration()
        if (config.isRouteMode) {
            val hasGeofenceForFutureWayPoints = task.isAccepted && shiftStateProvider.isOnShift()
            if (hasGeofenceForFutureWayPoints) {
                if (taskGeofenceGenerator.allowMoreFutureGeofences()) {
                    val taskFutureGeofences =
                        taskGeofenceGenerator.getGeofenceForFutureWayPoints(task)
                    geofenceRegistrationProvider.addGeofences(taskFutureGeofences)
                } else {
                    provider.addFutureGeofences(allowRemove = false)
                }
            }
        }

        taskEventsCallback.onTaskAdded(task)
    }

    /**
     * Checks run in order: invalid task id, no local user or the local user as author, unknown
     * task, invalid waypoint or note id (which triggers a full refetch instead), note already
     * stored, and note already being fetched. Only after all of them pass is the note fetched in
     * the background.
     */
    override fun onNewNote(taskId: Long, wayPointId: Long, noteId: Long, authorUserId: Long) {
        if (taskId <= 0L) {
            BringgLog.error(
                TAG,
                "ignored new note event - invalid data, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            )
            return
        }
        val currentUser = localUserProvider.getCurrentUser()
        if (currentUser == null || currentUser.id == authorUserId) {
            BringgLog.warn(
                TAG,
                "ignored new note event - note created by local user, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            )
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(
                TAG,
                "ignored new note event - task doesn't exist locally, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            )
            return
        }

        if (wayPointId <= 0 || noteId <= 0) {
            BringgLog.warn(
                TAG,
                "invalid new note event data, fetching task from server - taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            )
            taskFetcherProvider.getTaskFetcher().fetchTask(taskId)
            return
        }
        if (task.hasNote(noteId)) {
            BringgLog.warn(
                TAG,
                "ignored new note event - note already exist locally, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            )

            return
        }
        // add returns false when the id is already present, so checking and claiming happen
        // together under the lock.
        if (!synchronized(fetchingNoteIds) { fetchingNoteIds.add(noteId) }) {
            BringgLog.warn(
                TAG,
                "ignored new note event - note already being fetched, taskId=$taskId, waypointId=$wayPointId, noteId=$noteId, authorId=$authorUserId"
            )
            return
        }

        // The blocking API call runs on the network executor, and this method returns before it
        // completes.
        executors.network().execute {
            val noteJson: JSONObject? = apiManager.getNote(taskId, noteId)
            if (noteJson == null) {
                BringgLog.error(
                    TAG,
                    "parseNoteDataResponse: jsonNote is null. taskId: " + taskId + " waypoint: "
                            + wayPointId + " noteId: " + noteId
                )
                // Releasing the id on failure lets a later event retry the fetch.
                synchronized(fetchingNoteIds) { fetchingNoteIds.remove(noteId) }
                return@execute
            }
            // currentUserId() is read again on the network thread, at fetch time.
            val note = NoteData(noteJson, currentUserId())

            // The note is saved and announced without waiting for the save; the save result is
            // only logged.
            provider.noteActions().saveNote(
                note,
                taskId,
                object : ResultCallback<NoteResult> {
                    override fun onResult(result: NoteResult) {
                        BringgLog.info(TAG, "save note from server result=$result, note=$note")
                    }
                })

            taskEventsCallback.onNewTaskNote(task, note)
        }
    }

    /**
     * Refetches unconditionally, with no id or user checks.
     */
    override fun onRefreshTaskRequest(taskId: Long) {
        taskFetcherProvider.getTaskFetcher().fetchTask(taskId)
    }

    /**
     * Cancels the task in memory storage, passing its external id and the optional reason, and
     * only then tells the callback, so storage is updated before listeners hear about it.
     */
    private fun removeTask(task: Task, cancellationReason: CancellationReason?) {
        BringgLog.info(TAG, "task remove event, cancellationReason=$cancellationReason, local task to remove=$task")

        val taskId = task.id

        taskMemoryStorage.cancelTaskById(taskId, task.externalId, cancellationReason)
        taskEventsCallback.onTaskRemoved(taskId)
    }

    /**
     * Used for status-driven removal. A task no longer in memory is only logged, and no
     * cancellation reason is passed.
     */
    private fun removeTaskById(taskId: Long) {
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.info(TAG, "task remove - task no longer exists in memory: taskId=$taskId")

            return
        }

        removeTask(task, null)
    }

    /**
     * Returns -1 when no user is present, so comparisons with a payload's user_id fail unless that
     * id is -1.
     */
    private fun currentUserId(): Long {
        return localUserProvider.getCurrentUser()?.let { it.id } ?: -1L
    }

    companion object {
        const val TAG = "TaskEventHandler"
    }
}
