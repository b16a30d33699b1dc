/*
 * Carries out driver actions on tasks: accepting, declining, rejecting, creating, grouping and
 * ungrouping, starting, finishing, cancelling, and updating price or extras. Each action checks
 * local state through the providers, then updates the local database, the in-memory task store and
 * the state listener, and calls the tasks API. Some paths run the HTTP call on the network
 * executor and return results on the main-thread executor, through a callback or through a
 * LiveData that is returned at once and filled later. Other paths change local state first and
 * then call the API directly, without waiting for a reply. Checks such as shift state, group
 * permission and local lookup come before any network call, so a failed check returns an error and
 * never contacts the server.
 */
package evlaria.tasks

import sdk.runnables.InvalidTaskIdRunnable
import sdk.runnables.InvalidTaskResponseRunnable
import sdk.runnables.NoTaskResponseRunnable
import sdk.runnables.ServerMessageRunnable
import sdk.runnables.TaskCreatedRunnable

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.BringgTaskStateListener
import evlaria.SDKExecutors
import evlaria.TaskActions
import evlaria.connection.TaskResponseParser
import evlaria.connection.http.api.TasksApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.content.polling.TaskFetcher
import evlaria.content.tasks.TaskMemoryUpdater
import evlaria.controllers.TaskActionsProvider
import evlaria.controllers.monitored_objects.DistanceMonitor
import evlaria.customer.FetchTaskCallback
import evlaria.driver.model.result.CreateGroupTaskResult
import evlaria.driver.model.result.ExtrasUpdateResult
import evlaria.driver.model.result.MassFinishTasksResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.driver.model.result.UnGroupTaskResult
import evlaria.location.geofence.TaskGeofenceGenerator
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.logging.debug.RoamingLogger
import evlaria.models.configuration.TaskActionItem
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.GeofenceRegistrationProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.util.ext.StringExtensions

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.LinkedHashSet
import java.util.LinkedList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements TaskActions on top of injected providers and storage. The executor holds no per-task
 * state of its own beyond the cluster updater, so every call reads the current task from
 * taskProvider at the time it runs.
 */
internal class TaskActionsExecutor(
    val configProvider: ConfigProvider,
    val shiftStateProvider: ShiftStateProvider,
    val taskProvider: TaskProvider,
    val localUserProvider: LocalUserProvider,
    val taskActionsProvider: TaskActionsProvider,
    val taskMemoryUpdater: TaskMemoryUpdater,
    val taskMemoryStorage: TaskMemoryStorage,
    val api: TasksApi,
    val taskFetcher: TaskFetcher,
    val asyncDBAccessor: AsyncDBAccessor,
    val taskStateListener: BringgTaskStateListener,
    val geofenceGenerator: TaskGeofenceGenerator,
    val geofenceProvider: GeofenceRegistrationProvider,
    val distanceMonitor: DistanceMonitor,
    private val sdkExecutors: SDKExecutors
) : TaskActions {

    /**
     * Shared by every massStart call. It computes which cluster tasks change status when a
     * clustered task is started.
     */
    private val clusterStatusUpdater = ClusterStatusUpdater()
    /**
     * Used as the log tag for most messages. Accept, start and cancel use their own LogTag values
     * or literal tags instead.
     */
    private val tag = "TaskActionsExecutor"

    /**
     * Reports the outcome through callback, always posted to the main-thread executor. A future
     * task is confirmed as soon as the server accepts it, with no local change. A current task
     * must also be found locally. If it is missing, the callback gets failure code 1 even though
     * the server already accepted it.
     */
    override fun accept(taskId: Long, isFutureTask: Boolean, callback: TaskActionCallback) {
        BringgLog.info(LogTag.TASK_ACCEPT, "calling accept task api for taskId [$taskId], futureTask=$isFutureTask")
        // The API call and its response handling run on the network executor, so the local lookup
        // and onTasksAccepted also run off the main thread.
        sdkExecutors.network().execute {
            api.accept(taskId, object : ResponseCallback {
                override fun onSuccess(response: JSONObject) {
                    if (isFutureTask) {
                        BringgLog.info(LogTag.TASK_ACCEPT, "accepted future task $taskId")
                        sdkExecutors.mainThread().execute { callback.onActionDone() }
                    } else {
                        val task = taskProvider.getTaskById(taskId)
                        if (task == null) {
                            BringgLog.info(LogTag.TASK_ACCEPT, "task $taskId can't be accepted, local task not found when getting task accepted response, provider=$taskProvider")
                            sdkExecutors.mainThread().execute { callback.onActionFailed(1) }
                        } else {
                            BringgLog.info(LogTag.TASK_ACCEPT, "task $taskId successfully accepted")
                            onTasksAccepted(listOf(task))
                            sdkExecutors.mainThread().execute { callback.onActionDone() }
                        }
                    }
                }

                override fun onError(statusCode: Int, responseCode: Int, message: String) {
                    BringgLog.error("task_accept", "accept task request returned error, status=$statusCode, rc=$responseCode, message=$message")
                    // The server's responseCode is passed on unchanged as the failure code.
                    sdkExecutors.mainThread().execute { callback.onActionFailed(responseCode) }
                }
            })
        }
    }

    /**
     * Applies acceptance locally first and then sends a single mass-accept request, without
     * waiting for a reply. Ids not found locally are dropped, and so are tasks already accepted.
     * Example: for ids [1, 2, 3], where 2 is unknown and 3 is already accepted, only task 1 is
     * updated and sent.
     */
    override fun accept(taskIds: Collection<Long>) {
        BringgLog.info(LogTag.TASK_ACCEPT, "mass accepting tasks = [$taskIds]")
        val tasks = taskIds.mapNotNull { taskId -> taskProvider.getTaskById(taskId) }.run {
            filter { !it.isAccepted }
        }

        // Also covers an empty input collection, so the server is never called with an empty list.
        if (tasks.isEmpty()) {
            BringgLog.error(LogTag.TASK_ACCEPT, "all tasks are already accepted. ignoring request")
            return
        }

        onTasksAccepted(tasks)
        api.massAccept(tasks.map { it.id })
    }

    /**
     * What a decline does depends on configuration. If reject is allowed, the tasks are rejected
     * and removed. Otherwise each task gets its own not-now request and is marked postponed in
     * memory, so it stays in the task store.
     */
    override fun decline(taskIds: Collection<Long>) {
        BringgLog.info(tag, "declining tasks = [$taskIds]")
        val config = configProvider.configuration
        if (config.allowReject) {
            reject(taskIds)
        } else {
            BringgLog.info(tag, "postponing tasks = [$taskIds]")
            for (taskId in taskIds) {
                api.notNow(taskId)
                taskMemoryUpdater.onTaskPostponed(taskId)
            }
        }
    }

    /**
     * The raw scan string goes to the server on the network executor. The response then takes the
     * same validation path as createTask, with no task type to fill in.
     */
    override fun createTaskFromScan(scan: String, callback: CreateTaskCallback) {
        BringgLog.info(tag, "calling server to create task for scan:$scan")
        sdkExecutors.network().execute {
            val taskResponse = api.submitTaskFromScanString(scan)
            handleCreateTaskResult(taskResponse, null, callback)
        }
    }

    /**
     * The request's taskTypeId is passed along so it can fill in a type the server response leaves
     * out.
     */
    override fun createTask(request: CreateTaskRequest, callback: CreateTaskCallback) {
        sdkExecutors.network().execute {
            val taskSubmitResponse = api.submitTask(request)
            BringgLog.info(tag, "server response to create task=$taskSubmitResponse, request=$request")
            val taskTypeId = request.taskTypeId
            handleCreateTaskResult(taskSubmitResponse, taskTypeId, callback)
        }
    }

    /**
     * Runs on the network executor, because both callers invoke it there. Checks run in order and
     * the first failure wins: no response, then a non-empty "message" field (treated as a server
     * error text), then a missing or negative "id" (optLong defaults to -1). Each failure posts
     * its own runnable to the main thread.
     */
    private fun handleCreateTaskResult(
        taskSubmitResponse: JSONObject?,
        taskTypeId: Int?,
        callback: CreateTaskCallback
    ) {

        if (taskSubmitResponse == null) {
            sdkExecutors.mainThread().execute(NoTaskResponseRunnable(callback))
            return
        }

        // org.json returns an empty string for a missing key, so a response without "message"
        // passes the next check.
        val message: String? = taskSubmitResponse.optString("message")

        if (StringExtensions.nonEmpty(message)) {
            sdkExecutors.mainThread().execute(ServerMessageRunnable(callback, message))
            return
        }

        val taskId = taskSubmitResponse.optLong("id", -1)

        if (taskId < 0) {
            BringgLog.error(tag, "error creating group task - got response with invalid task id, taskJson=$taskSubmitResponse")
            sdkExecutors.mainThread().execute(InvalidTaskIdRunnable(callback))
            return
        }

        // Copies the requested type into the response only when the key is absent or holds JSON
        // null, so a type the server sent is never overwritten. Example: taskTypeId 4 and
        // "task_type_id": null gives "task_type_id": 4.
        if (taskTypeId != null &&
            taskSubmitResponse.opt("task_type_id").let { it == null || JSONObject.NULL == it }
        ) {
            taskSubmitResponse.put("task_type_id", taskTypeId)
        }


        // Built from the submit response alone. It is used as the fallback if the full fetch below
        // fails.
        val task = Task(taskId, taskSubmitResponse)

        if (task.isValid) {
            BringgLog.info(tag, "task api call returned valid task response, task=$taskSubmitResponse")
            // Asks for the complete task from the server. Both outcomes end in onTaskCreated, so
            // the caller always receives a task once the response is valid: the fetched one on
            // success, the response-built one on failure.
            taskFetcher.fetchTask(taskId, object : FetchTaskCallback {
                override fun onFetchTaskSuccess(task: Task) {
                    onTaskCreated(task, callback)
                }

                override fun onFetchTaskFailure(errorCode: Int) {
                    onTaskCreated(task, callback)
                }
            })
        } else {
            BringgLog.error(tag, "task api call returned invalid task response, task=$taskSubmitResponse")
            // Passes the same message value that the earlier check found empty.
            sdkExecutors.mainThread().execute(InvalidTaskResponseRunnable(callback, message))
        }
    }

    /**
     * Adds the task to the in-memory store before notifying the caller on the main thread, so a
     * listener that looks up the task will find it.
     */
    private fun onTaskCreated(task: Task, callback: CreateTaskCallback) {
        taskMemoryUpdater.onTaskAdded(task)
        sdkExecutors.mainThread().execute(TaskCreatedRunnable(callback, task))
    }


    /**
     * Returns a LiveData at once. Failed checks set its value synchronously with setValue, which
     * LiveData only allows on the main thread. Results from the network callback arrive later
     * through postValue. The user must be on shift and allowed to group tasks before any request
     * is sent.
     */
    override fun createGroup(request: CreateGroupTaskRequest): LiveData<CreateGroupTaskResult> {
        val result: MutableLiveData<CreateGroupTaskResult> = MutableLiveData()
        if (!shiftStateProvider.isOnShift) {
            result.value = CreateGroupTaskResult.Error(CreateGroupTaskResult.ErrorCode.NOT_ONLINE)
            return result
        }

        if (!configProvider.configuration.allowToGroupTasks()) {
            result.value = CreateGroupTaskResult.Error(CreateGroupTaskResult.ErrorCode.USER_NOT_ALLOWED)
            return result
        }

        BringgLog.info(tag, "sending group request to server $request")
        sdkExecutors.network().execute {
            api.createGroup(request, object : ResponseCallback {

                override fun onSuccess(response: JSONObject) {
                    // The grouped task arrives nested under "task". A missing object or a missing
                    // or negative id is reported as GROUPING_FAILED.
                    val task: JSONObject? = response.optJSONObject("task")

                    if (task == null) {
                        BringgLog.error(tag, "error creating group task - got response with no task object, response=$response")
                        result.postValue(CreateGroupTaskResult.Error(CreateGroupTaskResult.ErrorCode.GROUPING_FAILED))
                        return
                    }

                    val taskId = task.optLong("id", -1)

                    if (taskId < 0) {
                        BringgLog.error(tag, "error creating group task - got response with invalid task id, response=$response")
                        result.postValue(CreateGroupTaskResult.Error(CreateGroupTaskResult.ErrorCode.GROUPING_FAILED))
                        return
                    }
                    BringgLog.info(tag, "group task returned valid task response, groupedTask=$task")

                    val taskTypeId = request.taskTypeId
                    // Same rule as in handleCreateTaskResult: the requested type is written only
                    // when the server left it absent or null.
                    if (taskTypeId != null &&
                        task.opt("task_type_id").let { it == null || JSONObject.NULL == it }
                    ) {
                        task.put("task_type_id", taskTypeId)
                    }

                    val groupedTask = Task(taskId, task)

                    BringgLog.info(tag, "removed ${request.taskIds}, created grouped task= $groupedTask")

                    // The tasks that were merged are deleted from the database and from memory
                    // before the group task is fetched. The store therefore drops them even if the
                    // fetch then fails.
                    val taskIds: Collection<Long>? = request.taskIds
                    if (taskIds != null && taskIds.isNotEmpty()) {
                        asyncDBAccessor.removeTasks(taskIds)
                        taskMemoryUpdater.onTasksRemoved(taskIds)
                    }

                    // A fetch failure still counts as success, because the group was created. In
                    // that case the task parsed from the create response is stored and returned
                    // instead of the fetched one.
                    taskFetcher.fetchTask(taskId, object : FetchTaskCallback {

                        override fun onFetchTaskSuccess(task: Task) {
                            taskMemoryUpdater.onTaskAdded(task)
                            result.postValue(CreateGroupTaskResult.Success(task))
                        }

                        override fun onFetchTaskFailure(errorCode: Int) {
                            taskMemoryUpdater.onTaskAdded(groupedTask)
                            result.postValue(CreateGroupTaskResult.Success(groupedTask))
                        }
                    })

                }

                override fun onError(statusCode: Int, responseCode: Int, message: String) {
                    BringgLog.error(tag, "failed to create group task statusCode=$statusCode, responseCode=$responseCode, message=$message")

                    // The server responseCode is mapped to an error code, and the server message
                    // is attached for display.
                    result.postValue(CreateGroupTaskResult.Error(CreateGroupTaskResult.ErrorCode.from(responseCode), message))
                }
            })
        }
        return result
    }

    /**
     * Works like createGroup: shift and permission checks come first, and then the group must
     * exist locally and carry a group UUID. Each failed check returns a LiveData already holding
     * its error, so no request is made.
     */
    override fun unGroupTask(groupTaskId: Long): LiveData<UnGroupTaskResult> {
        val result: MutableLiveData<UnGroupTaskResult> = MutableLiveData()
        if (!shiftStateProvider.isOnShift) {
            result.value = UnGroupTaskResult.Error(UnGroupTaskResult.ErrorCode.NOT_ONLINE)
            return result
        }

        if (!configProvider.configuration.allowToGroupTasks()) {
            result.value = UnGroupTaskResult.Error(UnGroupTaskResult.ErrorCode.USER_NOT_ALLOWED)
            return result
        }

        val groupedTask: Task? = taskProvider.getTaskById(groupTaskId)

        if (groupedTask == null) {
            BringgLog.error(tag, "cancel groupTaskId=$groupTaskId failed, invalid taskId")
            result.value = UnGroupTaskResult.Error(UnGroupTaskResult.ErrorCode.TASK_NOT_FOUND)
            return result
        }

        if (!groupedTask.hasGroupUUID()) {
            BringgLog.error(tag, "cancel groupTaskId=$groupTaskId failed, task is not a group, task=$groupedTask")
            result.value = UnGroupTaskResult.Error(UnGroupTaskResult.ErrorCode.INVALID_TASK)
            return result
        }

        BringgLog.info(tag, "canceling group task, groupTaskId=$groupTaskId")

        sdkExecutors.network().execute {
            api.cancelGroup(groupTaskId, object : ResponseCallback {

                override fun onSuccess(jsonObject: JSONObject) {
                    // A missing or empty "ungrouped_tasks" array counts as failure. Entries that
                    // fail to parse are skipped, so a non-empty array can still give a success
                    // with fewer tasks, or with none.
                    val ungroupedTasks: JSONArray? = jsonObject.optJSONArray("ungrouped_tasks")
                    if (ungroupedTasks != null && ungroupedTasks.length() > 0) {
                        val tasks: LinkedList<Task> = LinkedList()
                        // Used only for the log line. Being a set, it collapses duplicate ids,
                        // while the tasks list keeps every parsed entry.
                        val taskIds: LinkedHashSet<Long> = LinkedHashSet()
                        for (i in 0 until ungroupedTasks.length()) {
                            val task: Task? = TaskResponseParser.getTask(ungroupedTasks.optJSONObject(i))
                            if (task != null) {
                                tasks.add(task)
                                taskIds.add(task.id)
                            }
                        }
                        BringgLog.info(tag, "canceled groupTaskId=$groupTaskId, ungrouped taskIds=$taskIds")

                        // The group is removed from memory before its member tasks are added back,
                        // so the store never holds both at once.
                        taskMemoryUpdater.onTaskRemoved(groupTaskId)
                        taskMemoryUpdater.onTasksAdded(tasks)
                        result.postValue(UnGroupTaskResult.Success(tasks))

                    } else {
                        BringgLog.error(tag, "cancel groupTaskId=$groupTaskId failed,response=$jsonObject")
                        result.postValue(UnGroupTaskResult.Error(UnGroupTaskResult.ErrorCode.FAILED_TO_UNGROUP))
                    }
                }

                override fun onError(statusCode: Int, responseCode: Int, message: String) {
                    BringgLog.error(tag, "cancel groupTaskId=$groupTaskId, failed, statusCode=$statusCode, responseCode=$responseCode, message=$message")
                    result.postValue(UnGroupTaskResult.Error(UnGroupTaskResult.ErrorCode.from(responseCode), message))
                }
            })
        }

        return result
    }

    /**
     * For each task: mark it accepted on the model, store status code 6 in the database for
     * non-future tasks only, and notify the memory updater. Geofences for the remaining waypoints
     * are registered only when the task does not start on accept, route mode is on, and the
     * generator still allows more future geofences.
     */
    private fun onTasksAccepted(tasks: Collection<Task>) {
        for (task in tasks) {
            task.accept()
            if (!task.isFuture) {
                asyncDBAccessor.updateTaskStatus(task.id, 6)
            }
            val config = configProvider.configuration
            if (!config.startOnAccept && config.isRouteMode && geofenceGenerator.allowMoreFutureGeofences()) {
                val geofences = geofenceGenerator.getGeofenceForFutureWayPoints(task)
                geofenceProvider.addGeofences(geofences)
            }
            taskMemoryUpdater.onTaskAccepted(task)
        }
    }

    /**
     * Reports through callback synchronously on the caller's thread. Each check returns its own
     * error: not on shift, task not found locally, the task's own start validation, and finally
     * the result of task.start(). The start is persisted and sent to the server only after all of
     * them pass.
     */
    override fun startTask(taskId: Long, type: Int, callback: ResultCallback<TaskStartResult>) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("start task $taskId", "user not on shift")
            callback.onResult(TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_ONLINE))
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(tag, "start task error - can't start task because it can't be found locally, taskId=$taskId")
            callback.onResult(TaskStartResult.Error(TaskStartResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        val startResult = task.startTaskResult
        if (startResult !is TaskStartResult.Success) {
            callback.onResult(startResult)
            return
        }

        BringgLog.info(LogTag.TASK_START, "starting task after validations, start type=$type, task=$task")

        val result = task.start()

        if (result !is TaskStartResult.Success) {
            callback.onResult(result)
            return
        }

        // The in-memory store is told about the change as soon as the model has started. This
        // happens before the database and API calls below.
        taskMemoryUpdater.onTaskChanged(task)

        val config = configProvider.configuration
        if (config.featureFlags.enableRoamingDebugLogs()) {
            RoamingLogger.onTaskStarted()
        }

        val wayPoint = task.currentWayPoint
        // A waypoint at exactly (0, 0) is treated as having no coordinates. Example: lat 0.0 and
        // lng 0.0 clears the destination, while lat 0.0 and lng 12.5 still sets one.
        if (wayPoint != null && !(wayPoint.lat == 0.0 && wayPoint.lng == 0.0)) {
            distanceMonitor.addDestination(wayPoint.lat, wayPoint.lng)
        } else {
            distanceMonitor.removeDestination()
        }

        // start type 3 is not reported to the database or the server
        if (type != 3) {
            // A clustered task starts every task in its cluster through massStart rather than as a
            // single start.
            if (task.isCluster) {
                massStart(task)
            } else {
                asyncDBAccessor.startTask(task, type)
                api.start(task.id, type)
            }
        }
        // Marked active and announced to the listener even for start type 3, which skips only the
        // database and server reporting.
        taskMemoryStorage.setActiveTask(task)
        taskStateListener.onTaskStarted(task)
        callback.onResult(TaskStartResult.Success(task))
    }

    /**
     * Does nothing beyond logging if the task has no cluster area. Otherwise it applies the
     * cluster's status changes in the database, passes the changed tasks plus the clustered task
     * itself to the memory updater in one call, stores the waypoint start time, and sends a single
     * mass-start for every task id in the cluster.
     */
    fun massStart(clusteredTask: Task) {
        val cluster = clusteredTask.clusterArea
        if (cluster == null) {
            BringgLog.error(tag, "failed to massStart, clusterArea is null, clusteredTask=$clusteredTask")
            return
        }
        val clusterStatusChanges = clusterStatusUpdater.startCluster(
            taskProvider, asyncDBAccessor, cluster.wayPoints.asList()
        )
        taskMemoryUpdater.onTasksChanged(clusterStatusChanges + clusteredTask)
        asyncDBAccessor.massStartWaypoints(cluster.wayPoints, clusteredTask.startTime)
        api.massStart(cluster.taskIds)
    }

    /**
     * Selects tasks whose status code is 2 or 3 and sends one finish request per task. The
     * callback fires once, on the main thread, when the number of answered requests equals the
     * number sent. Example: three tasks with two successes and one error give completed [a, b] and
     * uncompleted [c], reported after the third reply.
     */
    override fun finishStartedTasks(callback: ResultCallback<MassFinishTasksResult>) {
        val startedTasks: MutableList<Task> = ArrayList()
        for (task: Task in taskProvider.taskList) {
            if (task.status == 2 || task.status == 3) {
                startedTasks.add(task)
            }
        }
        val totalRequestsCount: Int = startedTasks.size
        val completed: MutableList<Long> = LinkedList()
        val uncompleted: MutableList<Long> = LinkedList()
        // With no matching tasks, nothing would ever call back, so empty lists are reported right
        // away.
        if (totalRequestsCount == 0) {
            sdkExecutors.mainThread().execute {
                callback.onResult(MassFinishTasksResult(completed, uncompleted))
            }
            return
        }
        for (task: Task in startedTasks) {
            val taskId = task.id
            api.finish(taskId, object : ResponseCallback {
                override fun onSuccess(jsonObject: JSONObject) {
                    completed.add(taskId)
                    // A task that finishes on the server is completed in the database and dropped
                    // from memory and the listener. A task that fails stays in place.
                    asyncDBAccessor.completeTask(taskId)
                    removeTask(taskId)
                    if (completed.size + uncompleted.size == totalRequestsCount) {
                        sdkExecutors.mainThread().execute {
                            callback.onResult(
                                MassFinishTasksResult(
                                    completed,
                                    uncompleted
                                )
                            )
                        }
                    }
                }

                override fun onError(statusCode: Int, responseCode: Int, message: String?) {
                    BringgLog.error(
                        tag,
                        "Failed to finish task: $taskId, code=$statusCode, error=$responseCode, message=$message")
                    uncompleted.add(taskId)
                    if (completed.size + uncompleted.size == totalRequestsCount) {
                        sdkExecutors.mainThread().execute {
                            callback.onResult(
                                MassFinishTasksResult(
                                    completed,
                                    uncompleted
                                )
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Removes the task from the in-memory store and tells the listener. The database is left to
     * the caller.
     */
    private fun removeTask(taskId: Long) {
        taskMemoryUpdater.onTaskRemoved(taskId)
        taskStateListener.onTaskRemoved(taskId)
    }

    /**
     * Shift and local task checks run first. Then taskActionsProvider supplies the reason id that
     * matches cancellationReason, plus any actions that must be done before cancelling. The
     * cancellation happens only if a usable reason exists and no mandatory actions remain.
     */
    override fun cancelTask(
        taskId: Long,
        cancellationReason: String,
        customReason: String?,
        callback: ResultCallback<TaskCancelResult>
    ) {
        if (!shiftStateProvider.isOnShift) {
            callback.onResult(TaskCancelResult(TaskCancelResult.Error.NOT_ONLINE))
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(tag, "cancelTask() failed, task is null: taskId = [$taskId]")
            callback.onResult(TaskCancelResult(TaskCancelResult.Error.TASK_NOT_FOUND))
            return
        }

        taskActionsProvider.getMandatoryActionsAndReasonIdForCancelTask(
            localUserProvider.currentUser,
            task,
            cancellationReason,
            configProvider.configuration,
            object : ResultCallback<Pair<Int, Collection<TaskActionItem>>> {
                override fun onResult(result: Pair<Int, Collection<TaskActionItem>>) {
                    val reasonId = result.first
                    val mandatoryActions = result.second

                    // A negative reason id is accepted when custom text is given. Example:
                    // reasonId -1 with customReason "damaged" goes on and cancels with id -1. The
                    // same id with an empty or null customReason fails.
                    if (reasonId < 0 && (customReason == null || customReason.isEmpty())) {
                        BringgLog.error(tag, "cancelTask() failed, invalid arguments: " +
                                "cancellationReason = [$cancellationReason], reasonId = [$reasonId]," +
                                " customReason = [$customReason]")
                        callback.onResult(TaskCancelResult(TaskCancelResult.Error.INVALID_ARGUMENTS))
                        return
                    }

                    if (!mandatoryActions.isEmpty()) {
                        callback.onResult(TaskCancelResult(
                                TaskCancelResult.Error.ACTIONS_REQUIRED,
                                mandatoryActions
                        ))
                        return
                    }

                    // The success result is sent right after this call returns. The three-argument
                    // cancelTask returns nothing, so its own checks do not change the reported
                    // outcome.
                    cancelTask(taskId, reasonId.toLong(), customReason)
                    callback.onResult(TaskCancelResult())
                }
            }
        )
    }

    /**
     * Returns silently, with only a log entry, when off shift or when the task is not found
     * locally. Otherwise it updates the model, memory and listener before sending the cancel
     * request. The database is not touched here.
     */
    override fun cancelTask(taskId: Long, cancellationReasonId: Long, customReason: String?) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("cancelTask taskId=$taskId", "user not on shift")
            return
        }

        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            BringgLog.error(tag, "failed to cancel task, task is null: " +
                    "taskId=$taskId, reasonId=$cancellationReasonId, reasonText=$customReason")
            return
        }

        BringgLog.info(LogTag.TASK_CANCEL, "task canceled, taskId=$taskId, reasonId=$cancellationReasonId, reasonText=$customReason")

        task.cancel()
        taskMemoryUpdater.onTaskRemoved(taskId)
        taskStateListener.onTaskRemoved(taskId)
        api.cancel(taskId, cancellationReasonId, customReason)
    }

    /**
     * The new total price is the sum of paid, left-to-be-paid and delivery cost. The database and
     * server receive the three values rounded half-up to 2 decimals. The in-memory task receives
     * the unrounded BigDecimals. Example: 10.005 + 5 + 2.5 = 17.505, which is stored and sent as
     * 17.51.
     */
    override fun updatePricing(taskId: Long, paidValue: BigDecimal,
                               leftToBePaidValue: BigDecimal,
                               deliveryCostValue: BigDecimal) {
        val task = taskProvider.getTaskById(taskId)

        if (task == null) {
            BringgLog.error(tag, "failed to update task pricing, task not found locally, taskId=$taskId")
            return
        }

        val newPrice = paidValue.add(leftToBePaidValue).add(deliveryCostValue)

        BringgLog.info(tag, "updating task pricing, currentValues=[price=${task.totalPrice}," +
                "leftToBePaid=${task.leftToBePaid}, delivery=${task.deliveryPrice}], " +
                "newValues=[price=$newPrice, paid=$paidValue," +
                "left=$leftToBePaidValue, delivery=$deliveryCostValue], task=$task")

        val price = newPrice.setScale(2, RoundingMode.HALF_UP).toDouble()
        val deliveryCost = deliveryCostValue.setScale(2, RoundingMode.HALF_UP).toDouble()
        val leftToBePaid = leftToBePaidValue.setScale(2, RoundingMode.HALF_UP).toDouble()

        asyncDBAccessor.updateTaskPricing(taskId, price, deliveryCost, leftToBePaid)
        // Only the API call is moved to the network executor. The database update and the
        // in-memory change run on the caller's thread.
        sdkExecutors.network().execute { api.updatePricing(taskId, price, deliveryCost, leftToBePaid) }

        // update the in-memory task
        task.setNewPrice(newPrice, deliveryCostValue, leftToBePaidValue)

        taskMemoryUpdater.onTaskChanged(task)
    }

    /**
     * Returns a LiveData that already holds its value. Success is reported as soon as the database
     * write and API call have been issued; it reflects neither's outcome. A task missing locally
     * gives TASK_NOT_FOUND and skips both.
     */
    override fun updateExtras(taskId: Long, extras: JSONObject): LiveData<ExtrasUpdateResult> {
        val task = taskProvider.getTaskById(taskId)

        if (task == null) {
            BringgLog.error(tag, "failed to update task extras, task not found locally, taskId=$taskId")
            return MutableLiveData(
                ExtrasUpdateResult.Error(ExtrasUpdateResult.ErrorCode.TASK_NOT_FOUND)
            )
        }

        BringgLog.info(tag, "updating task extras, newValue=[extras=$extras], task=$task")

        asyncDBAccessor.updateTaskExtras(taskId, extras)
        api.updateExtras(taskId, extras)

        return MutableLiveData(
            ExtrasUpdateResult.Success(extras)
        )
    }

    /**
     * Removes the task locally and notifies the listener before telling the server. A failed
     * reject request therefore leaves the task gone from memory.
     */
    override fun rejectTask(taskId: Long) {
        BringgLog.info(tag, "task rejected, taskId=$taskId")

        taskMemoryUpdater.onTaskRemoved(taskId)
        taskStateListener.onTaskRemoved(taskId)

        api.reject(taskId)
    }

    /**
     * Chooses a path by list size. An empty list is ignored, a single id goes to rejectTask, and
     * two or more are removed locally in one batch and sent as one mass-reject request. Example:
     * [7] calls rejectTask(7), while [7, 8] sends massReject([7, 8]).
     */
    override fun reject(taskIds: Collection<Long>) {
        when (taskIds.size) {
            0 -> {
                BringgLog.debug(tag, "reject called with empty task list")
                return
            }

            1 -> return rejectTask(taskIds.first())
        }

        BringgLog.info(tag, "mass rejecting tasks = [$taskIds]")

        taskMemoryUpdater.onTasksRemoved(taskIds)
        taskIds.forEach { taskStateListener.onTaskRemoved(it) }

        api.massReject(taskIds.toList())
    }
}
