/*
 * Adapts task, waypoint and cluster actions to DriverTaskActions in two styles. accept, arrive,
 * leave, cancel and reject report through a ResultCallback, while start, grouping, waypoint and
 * extras updates, and the pickup steps return LiveData. The driver API takes bare waypoint ids, so
 * TaskAndWaypointProvider lookups supply the owning task id the waypoint actions need. No executor
 * is used, so delegated results come on the underlying actions' threads.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.TaskActions
import evlaria.account.LoginStateProvider
import evlaria.content.ResultCallback
import evlaria.driver.infrastructure.DriverTaskActions
import evlaria.driver.model.result.CreateGroupTaskResult
import evlaria.driver.model.result.ExtrasUpdateResult
import evlaria.driver.model.result.PickupActionResult
import evlaria.driver.model.result.TaskAcceptResult
import evlaria.driver.model.result.TaskRejectResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.driver.model.result.UnGroupTaskResult
import evlaria.driver.model.result.WaypointArriveResult
import evlaria.driver.model.result.WaypointLeaveResult
import evlaria.driver.model.result.WaypointUpdateResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.models.tasks.Waypoint
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskAndWaypointProvider
import evlaria.tasks.CreateGroupTaskRequest
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskCancelResult
import evlaria.tasks.WaypointActions
import evlaria.tasks.cluster.ClusterActions

import org.json.JSONObject

/**
 * Checks login first, then the shift and the local task or waypoint where the action below does
 * not check them itself. A failed check is reported at once, synchronously; LiveData results for
 * such failures already hold their value when returned.
 */
class DriverSdkTaskActions(private val loginStateProvider: LoginStateProvider,
                           private val shiftStateProvider: ShiftStateProvider,
                           private val taskProvider: TaskAndWaypointProvider,
                           private val taskActions: TaskActions,
                           private val waypointActions: WaypointActions,
                           private val clusterActions: ClusterActions) : DriverTaskActions {

    /**
     * Log tag for the messages here that have no LogTag constant; acceptTask logs under
     * LogTag.TASK_ACCEPT instead.
     */
    private val tag = "DriverSdkTaskActions"

    override fun acceptTask(taskId: Long, callback: ResultCallback<TaskAcceptResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(TaskAcceptResult.Error(TaskAcceptResult.ErrorCode.NOT_LOGGED_IN))
            return
        }
        if (!shiftStateProvider.isOnShift) {
            callback.onResult(TaskAcceptResult.Error(TaskAcceptResult.ErrorCode.NOT_ONLINE))
            return
        }
        // The local task is needed for its isFuture flag and as the Success payload. That payload
        // is this object read before accepting, not a fresh read.
        val task = taskProvider.getTaskById(taskId) ?: run {
            BringgLog.error(LogTag.TASK_ACCEPT, "can't accept task, task not found locally, taskId=$taskId")
            callback.onResult(TaskAcceptResult.Error(TaskAcceptResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        // A failed accept keeps the underlying error code as the second Error argument.
        taskActions.accept(taskId, task.isFuture, object : TaskActionCallback {
            override fun onActionDone() {
                callback.onResult(TaskAcceptResult.Success(task))
            }

            override fun onActionFailed(errorCode: Int) {
                callback.onResult(TaskAcceptResult.Error(TaskAcceptResult.ErrorCode.ACCEPT_FAILED, errorCode))
            }
        })
    }

    /**
     * Shift and task checks are done by the task start itself.
     */
    override fun startTask(taskId: Long): LiveData<TaskStartResult> {
        // Only login is checked here; the other checks happen inside the task start.
        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_LOGGED_IN))
        }
        // The start callback fills this through postValue, so it may run on any thread, and the
        // LiveData has no value until then.
        val result = MutableLiveData<TaskStartResult>()
        // start type 0: started by the driver, reported to the database and the server
        taskActions.startTask(taskId, 0) { result.postValue(it) }
        return result
    }

    override fun arriveToWayPoint(wayPointId: Long, callback: ResultCallback<WaypointArriveResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(WaypointArriveResult.Error(WaypointArriveResult.ErrorCode.NOT_LOGGED_IN))
            return
        }
        if (!shiftStateProvider.isOnShift) {
            callback.onResult(WaypointArriveResult.Error(WaypointArriveResult.ErrorCode.NOT_ONLINE))
            return
        }
        // The lookup gives the waypoint's taskId, which arriveToWayPoint needs alongside the
        // waypoint id.
        val waypoint = taskProvider.getWayPoint(wayPointId) ?: run {
            BringgLog.error(tag, "can't arrive, waypoint not found locally, wayPointId=$wayPointId")
            callback.onResult(WaypointArriveResult.Error(WaypointArriveResult.ErrorCode.WAYPOINT_NOT_FOUND))
            return
        }

        // The branches are tried in order. A result that fails with a non-empty mandatoryActions
        // list becomes MandatoryActionsRequired, and only a failure with none becomes
        // ARRIVE_FAILED with its resultCode.
        waypointActions.arriveToWayPoint(waypoint.taskId, wayPointId, 0, null) { result ->
            callback.onResult(when {
                // the waypoint is read again, so the result shows its state after the arrival
                result.success() -> WaypointArriveResult.Success(taskProvider.getWayPoint(wayPointId) ?: waypoint)
                // Mandatory actions are only looked at when the arrival did not succeed.
                result.mandatoryActions.isNotEmpty() -> WaypointArriveResult.MandatoryActionsRequired(result.mandatoryActions)
                else -> WaypointArriveResult.Error(WaypointArriveResult.ErrorCode.ARRIVE_FAILED, result.resultCode)
            })
        }
    }

    /**
     * Leaving follows the same checks and branch order as arriving.
     */
    override fun leaveWayPoint(wayPointId: Long, callback: ResultCallback<WaypointLeaveResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(WaypointLeaveResult.Error(WaypointLeaveResult.ErrorCode.NOT_LOGGED_IN))
            return
        }
        if (!shiftStateProvider.isOnShift) {
            callback.onResult(WaypointLeaveResult.Error(WaypointLeaveResult.ErrorCode.NOT_ONLINE))
            return
        }
        val waypoint = taskProvider.getWayPoint(wayPointId) ?: run {
            BringgLog.error(tag, "can't leave, waypoint not found locally, wayPointId=$wayPointId")
            callback.onResult(WaypointLeaveResult.Error(WaypointLeaveResult.ErrorCode.WAYPOINT_NOT_FOUND))
            return
        }

        waypointActions.leaveWayPoint(waypoint.taskId, wayPointId, 0, null) { result ->
            callback.onResult(when {
                // On success the result carries the next waypoint from the leave result, not the
                // waypoint that was left.
                result.success() -> WaypointLeaveResult.Success(result.nextWaypoint)
                result.mandatoryActions.isNotEmpty() -> WaypointLeaveResult.MandatoryActionsRequired(result.mandatoryActions)
                else -> WaypointLeaveResult.Error(WaypointLeaveResult.ErrorCode.LEAVE_FAILED, result.resultCode)
            })
        }
    }

    /**
     * Only login is checked. Shift and task checks are left to cancelTask, which gets the host
     * callback itself, so its TaskCancelResult reaches the host unchanged.
     */
    override fun cancelTask(taskId: Long, cancellationReason: String, customReason: String?,
                            callback: ResultCallback<TaskCancelResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(TaskCancelResult(TaskCancelResult.Error.NOT_LOGGED_IN))
            return
        }
        taskActions.cancelTask(taskId, cancellationReason, customReason, callback)
    }

    override fun rejectTask(taskId: Long, callback: ResultCallback<TaskRejectResult>) {
        if (!loginStateProvider.isLoggedIn) {
            callback.onResult(TaskRejectResult(TaskRejectResult.Error.NOT_LOGGED_IN))
            return
        }
        if (!shiftStateProvider.isOnShift) {
            callback.onResult(TaskRejectResult(TaskRejectResult.Error.NOT_ONLINE))
            return
        }
        // The task is only checked for existence; the object itself is not used.
        if (taskProvider.getTaskById(taskId) == null) {
            BringgLog.error(tag, "can't reject task, task not found locally, taskId=$taskId")
            callback.onResult(TaskRejectResult(TaskRejectResult.Error.TASK_NOT_FOUND))
            return
        }
        // The task is removed locally at once; the server request is not awaited.
        taskActions.rejectTask(taskId)
        // Success, a TaskRejectResult with no error, is reported right after rejectTask returns.
        callback.onResult(TaskRejectResult())
    }

    /**
     * Grouping and ungrouping pass straight through with no login or shift check; the ids are
     * copied into a list for the request.
     */
    override fun createGroup(taskIds: Collection<Long>): LiveData<CreateGroupTaskResult> =
        taskActions.createGroup(CreateGroupTaskRequest(taskIds.toList(), null))

    override fun unGroup(taskId: Long): LiveData<UnGroupTaskResult> = taskActions.unGroupTask(taskId)

    /**
     * Waypoint updates check login only, not shift or whether the waypoint is stored locally.
     */
    override fun updateWaypoint(updateData: WayPointUpdatedDataFromApp): LiveData<WaypointUpdateResult> {
        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(WaypointUpdateResult.Error(WaypointUpdateResult.ErrorCode.NOT_LOGGED_IN))
        }
        return waypointActions.updateWaypoint(updateData)
    }

    /**
     * Extras updates check login and shift, but not whether the task is stored locally.
     */
    override fun updateExtras(taskId: Long, updateExtras: JSONObject): LiveData<ExtrasUpdateResult> {
        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(ExtrasUpdateResult.Error(ExtrasUpdateResult.ErrorCode.NOT_LOGGED_IN))
        }
        if (!shiftStateProvider.isOnShift) {
            return MutableLiveData(ExtrasUpdateResult.Error(ExtrasUpdateResult.ErrorCode.NOT_ONLINE))
        }
        return taskActions.updateExtras(taskId, updateExtras)
    }

    /**
     * The three pickup steps share pickupAction and differ only in which cluster call receives the
     * resolved waypoints.
     */
    override fun startPickup(waypointIds: Collection<Long>): LiveData<PickupActionResult> =
        pickupAction(waypointIds) { clusterActions.startCluster(it) }

    override fun arrivePickup(waypointIds: Collection<Long>): LiveData<PickupActionResult> =
        pickupAction(waypointIds) { clusterActions.checkInCluster(it) }

    override fun finishPickup(waypointIds: Collection<Long>): LiveData<PickupActionResult> =
        pickupAction(waypointIds) { clusterActions.checkOutCluster(it) }

    /**
     * Every id must be a local waypoint; one unknown id fails the whole call before any change.
     */
    private fun pickupAction(waypointIds: Collection<Long>,
                             action: (List<Waypoint>) -> Unit): LiveData<PickupActionResult> {
        if (!loginStateProvider.isLoggedIn) {
            return MutableLiveData(PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_LOGGED_IN))
        }
        if (!shiftStateProvider.isOnShift) {
            return MutableLiveData(PickupActionResult.Error(PickupActionResult.ErrorCode.NOT_ONLINE))
        }
        // The return inside run leaves pickupAction itself. For ids [5, 7] where 7 is not stored,
        // 5 is looked up, 7 fails, WAYPOINT_NOT_FOUND is returned, and action never runs.
        val waypoints = waypointIds.map { waypointId ->
            taskProvider.getWayPoint(waypointId) ?: run {
                BringgLog.error(tag, "pickup action failed, waypoint not found locally, waypointId=$waypointId, waypointIds=$waypointIds")
                return MutableLiveData(PickupActionResult.Error(PickupActionResult.ErrorCode.WAYPOINT_NOT_FOUND))
            }
        }
        // The cluster action runs synchronously with waypoints in the order of waypointIds; a
        // duplicate id appears twice, and an empty collection passes an empty list.
        action(waypoints)
        // Success is returned no matter what the cluster action did, and it holds the waypoints as
        // read before the action ran.
        return MutableLiveData(PickupActionResult.Success(waypoints))
    }
}
