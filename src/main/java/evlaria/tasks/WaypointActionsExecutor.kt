/*
 * Entry points that act on one waypoint of a locally known task. `arriveToWayPoint` and
 * `leaveWayPoint` first run `validate`, then read the task again from `taskProvider`. Arriving
 * checks in either the one waypoint or, for a cluster task, the whole cluster, and only then
 * gathers the prompt and top-level actions. Leaving makes no change itself: it hands control to a
 * chain of three callbacks that starts with the mandatory-actions lookup. The ETA update changes
 * local state only after a non-null server response, while `updateWaypoint` answers at once with a
 * LiveData that already holds its result.
 */
package evlaria.tasks

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import evlaria.BringgTaskStateListener
import evlaria.connection.http.api.WaypointApi
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.controllers.InventoryItemActionsProvider
import evlaria.controllers.TaskActionsProvider
import evlaria.controllers.monitored_objects.DistanceMonitor
import evlaria.driver.model.result.WaypointUpdateResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.util.Executors

/**
 * Arrive at and leave waypoints, and update them. Each change is applied to the task in memory
 * and the database, reported to the listeners and then sent to the server without awaiting it.
 * Leaving first checks the remaining mandatory actions, see [RemainingMandatoryActionsCallback],
 * [CheckoutResultCallback] and [LeaveWaypointResultCallback].
 */
class WaypointActionsExecutor(
    val configProvider: ConfigProvider,
    val shiftStateProvider: ShiftStateProvider,
    val taskProvider: TaskProvider,
    val taskActionsProvider: TaskActionsProvider,
    val mandatoryActionsProvider: InventoryItemActionsProvider,
    val taskRepository: AsyncDBAccessor,
    val taskRequests: WaypointApi,
    val taskChangedListener: TaskChangedListener,
    val taskStateCallback: BringgTaskStateListener,
    val destinationTracker: DistanceMonitor,
    val threadPools: Executors
) : WaypointActions {

    /**
     * Log tag for every method here except `arriveToWayPoint`, which logs its check-in under
     * `LogTag.TASK_ARRIVE`.
     */
    val tag = "WaypointActionsExecutor"

    /** Reports the ETA to home once the driver has nowhere left to go. */
    val etaReporter: DistanceMonitor = destinationTracker

    /**
     * A single instance that `massCheckIn` and `massCheckOut` both use.
     */
    private val clusterStatusUpdater = ClusterStatusUpdater()

    /**
     * Codes that `validate` returns and the arrive and leave results carry; 0 means success, and
     * with several failures the first check in `validate` decides the code.
     */
    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_NOT_ON_SHIFT = 1
        const val RESULT_TASK_NOT_FOUND = 2
        const val RESULT_WAYPOINT_NOT_FOUND = 3
        /** The waypoint is done already, or the task's state does not allow the action. */
        const val RESULT_INVALID_STATE = 4
        const val RESULT_SERVER_REQUEST_FAILED = 5
        const val RESULT_MANDATORY_ACTIONS = 14
    }

    /**
     * Checks the driver in at the waypoint (a cluster task checks in all its waypoints). The
     * result holds the actions to prompt the driver with after the check-in and all the
     * waypoint's top level actions.
     */
    override fun arriveToWayPoint(taskId: Long, wayPointId: Long, type: Int, serverRequestExtras: JsonObject?,
                                  callback: ResultCallback<ArriveWaypointResult>) {
        // Nothing is changed on failure: the callback just receives the code, e.g. 3 when the task
        // exists but has no waypoint with this id.
        val error = validate(taskId, wayPointId)
        if (error != RESULT_SUCCESS) {
            callback.onResult(ArriveWaypointResult(error))
            return
        }
        // `validate` has just found both by these same ids, so the non-null assertions rely on the
        // task still being held by the provider.
        val task = taskProvider.getTaskById(taskId)!!
        val waypoint = task.getWayPointById(wayPointId)!!

        BringgLog.info(LogTag.TASK_ARRIVE, "task checkIn taskId=$taskId, wayPointId=$wayPointId, type=$type")
        // Cluster tasks take the mass path, which writes to the database and the server with mass
        // calls instead of the single `checkInTask`/`checkIn` pair below.
        if (task.isCluster) {
            massCheckIn(task, wayPointId)
        } else {
            // `checkIn` returns false when the task's state refuses it; then nothing is written,
            // sent or reported, and the code is 4.
            if (!task.checkIn(wayPointId)) {
                BringgLog.error(LogTag.TASK_ARRIVE, "can't check in, task state doesn't allow it, task=$task")
                callback.onResult(ArriveWaypointResult(RESULT_INVALID_STATE))
                return
            }
            // Database first, then the server request, then the listener, all before the actions
            // are fetched.
            taskRepository.checkInTask(task, waypoint, type)
            taskRequests.checkIn(taskId, wayPointId, type, serverRequestExtras)
            taskChangedListener.onTaskChanged(task)
        }
        // Reached on both the cluster and the single path.
        taskStateCallback.onWayPointCheckIn(waypoint)

        // The two lookups are nested so the callback fires once, after both lists exist. The
        // second result field is always an empty list here.
        taskActionsProvider.getActionsForAfterCheckInPrompt(waypoint, task) { promptActions ->
            taskActionsProvider.getTopLevelActions(waypoint, task) { allActions ->
                callback.onResult(ArriveWaypointResult(RESULT_SUCCESS, emptyList(), promptActions.toList(), allActions.toList()))
            }
        }
    }

    /**
     * Checks the driver out of the waypoint once no mandatory action is left; the result carries
     * the next waypoint, or the actions still required (result code 14).
     */
    override fun leaveWayPoint(taskId: Long, wayPointId: Long, type: Int, serverRequestExtras: JsonObject?,
                               callback: ResultCallback<LeaveWaypointResult>) {
        // Same checks as arriving, so a done waypoint can't be left again (code 4).
        val error = validate(taskId, wayPointId)
        if (error != RESULT_SUCCESS) {
            callback.onResult(LeaveWaypointResult(error))
            return
        }
        val task = taskProvider.getTaskById(taskId)!!
        val waypoint = task.getWayPointById(wayPointId)!!

        // The chain is built from its end: `leave` is created first because `checkout` wraps it.
        // The task is not changed until `taskActionsProvider` calls back.
        val leave = LeaveWaypointResultCallback(this, callback, taskId, wayPointId, waypoint, task, type)
        val checkout = CheckoutResultCallback(this, leave)
        // The lambda passes the remaining actions on to `checkout` as a List.
        taskActionsProvider.getRemainingMandatoryWaypointActions(waypoint, task,
            RemainingMandatoryActionsCallback(this, waypoint) { actions -> checkout.onResult(actions.toList()) })
    }

    /**
     * Unlike `validate`, this checks neither the shift nor whether the waypoint is done; only a
     * missing task or waypoint is refused.
     */
    override fun updateWaypointEta(taskId: Long, wayPointId: Long, etaMillis: Long, callback: ResultCallback<UpdateOperationResult>) {
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            callback.onResult(UpdateOperationResult.error(UpdateOperationResult.Error.TASK_NOT_FOUND))
            return
        }
        val waypoint = task.getWayPointById(wayPointId)
        if (waypoint == null) {
            callback.onResult(UpdateOperationResult.error(UpdateOperationResult.Error.WAYPOINT_NOT_FOUND))
            return
        }
        // The request runs on the network pool. A null response leaves the stored ETA as it was
        // and posts the failure to the main thread. On success the ETA is set, the database and
        // listener are updated on that network thread, and only then is success posted.
        threadPools.network().execute {
            val response = taskRequests.updateEta(wayPointId, etaMillis)
            if (response == null) {
                BringgLog.error(tag, "eta update failed, taskId=$taskId, wayPointId=$wayPointId, eta=$etaMillis")
                threadPools.mainThread().execute {
                    callback.onResult(UpdateOperationResult.error(UpdateOperationResult.Error.SERVER_REQUEST_FAILED))
                }
                return@execute
            }
            waypoint.setEta(etaMillis)
            taskRepository.updateTask(task)
            taskChangedListener.onTaskChanged(task)
            threadPools.mainThread().execute { callback.onResult(UpdateOperationResult.success) }
        }
    }

    /** The driver chose how to go on after a checkout: the task's current waypoint is the new destination. */
    override fun checkoutActivityTypeChosen(taskId: Long, waypointId: Long) {
        // The new destination is the task's current waypoint, not `waypointId`. It is null when
        // the task is gone or has no current waypoint, and then nothing is added; coordinates that
        // fail `hasValidCoordinates` are skipped too.
        val next = taskProvider.getTaskById(taskId)?.currentWayPoint
        BringgLog.info(tag, "checkout activity type chosen, taskId=$taskId, waypointId=$waypointId, next=${next?.id}")
        if (next != null && next.hasValidCoordinates()) {
            destinationTracker.addDestination(next.lat, next.lng)
        }
    }

    /**
     * Each error returns a LiveData already holding it, with nothing changed. Unlike `validate`, a
     * done waypoint is not refused here.
     */
    override fun updateWaypoint(updateData: WayPointUpdatedDataFromApp): LiveData<WaypointUpdateResult> {
        if (!shiftStateProvider.isOnShift) {
            return MutableLiveData(WaypointUpdateResult.Error(WaypointUpdateResult.ErrorCode.NOT_ONLINE))
        }
        val task = taskProvider.getTaskById(updateData.taskId)
            ?: return MutableLiveData(WaypointUpdateResult.Error(WaypointUpdateResult.ErrorCode.TASK_NOT_FOUND))
        val waypoint = task.getWayPointById(updateData.wayPointId)
            ?: return MutableLiveData(WaypointUpdateResult.Error(WaypointUpdateResult.ErrorCode.WAYPOINT_NOT_FOUND))

        BringgLog.info(tag, "updating waypoint, data=$updateData")
        // Memory and database are updated, and the server request is queued without waiting. The
        // listener is told, and the returned success reflects only the local change, not the
        // server's answer.
        waypoint.updateWayPointByData(updateData)
        taskRepository.updateWaypoint(updateData)
        threadPools.network().execute { taskRequests.updateWayPoint(updateData) }
        taskChangedListener.onTaskChanged(task)
        return MutableLiveData(WaypointUpdateResult.Success(waypoint))
    }

    /** Ids of the waypoints before [wayPointId] that are not done, i.e. skipped by leaving it. */
    fun getMissedWayPoints(task: Task, wayPointId: Long): List<Long> =
        task.wayPoints.takeWhile { it.id != wayPointId }.filter { !it.isDone }.map { it.id }

    /** Checks out every waypoint of a cluster task and tells the server. */
    fun massCheckOut(task: Task, forceCurrentWayPointProgress: Boolean) {
        // Without a cluster area this logs and returns, so no task, listener or request is
        // touched.
        val cluster = task.clusterArea ?: run {
            BringgLog.error(tag, "failed to mass checkout, clusterArea is null, task=$task")
            return
        }
        // `forceCurrentWayPointProgress` comes from the caller unchanged.
        clusterStatusUpdater.checkOutCluster(taskProvider, taskChangedListener, taskRepository, cluster, forceCurrentWayPointProgress)
        taskChangedListener.onTaskChanged(task)
        // Copied once so that the id list, the inventory list and the per-waypoint loop all read
        // the same elements.
        val waypoints = cluster.wayPoints.toList()
        // A pickup cluster sends one `finishPickup` with all waypoint ids and their flattened
        // inventory. Any other cluster sends one `checkout` per waypoint, using that waypoint's
        // own task id and 0 as the third argument.
        if (cluster.isPickup) {
            taskRequests.finishPickup(waypoints.map { it.id }, waypoints.flatMap { it.getFlattenedInventoryList() })
        } else {
            waypoints.forEach { taskRequests.checkout(it.taskId, it.id, 0) }
        }
    }

    private fun massCheckIn(task: Task, wayPointId: Long) {
        val cluster = task.clusterArea ?: run {
            BringgLog.error(tag, "failed to mass checkIn, clusterArea is null, task=$task")
            return
        }
        // The given task's own waypoint is checked in first. `checkInCluster` then returns the
        // tasks it changed, and the listener gets those together with this task in a single
        // `onTasksChanged` call.
        task.checkIn(wayPointId)
        val changed = clusterStatusUpdater.checkInCluster(taskProvider, taskRepository, cluster.wayPoints.asList())
        taskChangedListener.onTasksChanged(changed + task)
        // The same time stamp is applied to every waypoint of the cluster, and the server gets the
        // cluster's waypoint ids in one request.
        taskRepository.massCheckInWaypoints(cluster.wayPoints, System.currentTimeMillis())
        taskRequests.massCheckIn(cluster.wayPointIds)
    }

    /** RESULT_SUCCESS, or why the waypoint can't be acted on. */
    private fun validate(taskId: Long, wayPointId: Long): Int {
        // The checks run in order, so the first failure wins: off shift with an unknown task gives
        // 1, not 2.
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(tag, "user not on shift, taskId=$taskId, wayPointId=$wayPointId")
            return RESULT_NOT_ON_SHIFT
        }
        val task = taskProvider.getTaskById(taskId) ?: run {
            BringgLog.error(tag, "task not found locally, taskId=$taskId, wayPointId=$wayPointId")
            return RESULT_TASK_NOT_FOUND
        }
        val waypoint: Waypoint = task.getWayPointById(wayPointId) ?: run {
            BringgLog.error(tag, "waypoint not found locally, taskId=$taskId, wayPointId=$wayPointId")
            return RESULT_WAYPOINT_NOT_FOUND
        }
        // A waypoint that is already done gets 4, the same code arriving uses when `checkIn`
        // refuses.
        if (waypoint.isDone) {
            BringgLog.error(tag, "waypoint already done, taskId=$taskId, wayPointId=$wayPointId")
            return RESULT_INVALID_STATE
        }
        return RESULT_SUCCESS
    }
}
