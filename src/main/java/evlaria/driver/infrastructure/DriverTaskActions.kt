/*
 * Declares the actions a driver takes on tasks and waypoints. Two result styles are mixed: accept,
 * arrive, leave, cancel and reject report through a ResultCallback, while start, grouping,
 * waypoint update, extras and the pickup steps return LiveData that carries the result.
 */
package evlaria.driver.infrastructure

import androidx.lifecycle.LiveData
import evlaria.content.ResultCallback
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
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.tasks.TaskCancelResult
import org.json.JSONObject

interface DriverTaskActions {
    fun acceptTask(taskId: Long, callback: ResultCallback<TaskAcceptResult>)
    fun startTask(taskId: Long): LiveData<TaskStartResult>
    fun arriveToWayPoint(wayPointId: Long, callback: ResultCallback<WaypointArriveResult>)
    fun leaveWayPoint(wayPointId: Long, callback: ResultCallback<WaypointLeaveResult>)
    /**
     * cancellationReason is non-null, while customReason may be null.
     */
    fun cancelTask(taskId: Long, cancellationReason: String, customReason: String?, callback: ResultCallback<TaskCancelResult>)
    fun rejectTask(taskId: Long, callback: ResultCallback<TaskRejectResult>)

    //grouping actions
    fun createGroup(taskIds: Collection<Long>): LiveData<CreateGroupTaskResult>
    /**
     * Takes a single task id, unlike createGroup, which takes a collection of them.
     */
    fun unGroup(taskId: Long): LiveData<UnGroupTaskResult>

    //way point updates
    fun updateWaypoint(updateData: WayPointUpdatedDataFromApp): LiveData<WaypointUpdateResult>

    //extras
    fun updateExtras(taskId:Long, updateExtras: JSONObject): LiveData<ExtrasUpdateResult>

    //pickup
    fun startPickup(waypointIds: Collection<Long>): LiveData<PickupActionResult>
    /**
     * Like startPickup and finishPickup, acts on several waypoint ids in one call and reports a
     * PickupActionResult.
     */
    fun arrivePickup(waypointIds: Collection<Long>): LiveData<PickupActionResult>
    fun finishPickup(waypointIds: Collection<Long>):LiveData<PickupActionResult>
}
