/*
 * Declares the task and waypoint operations the customer implementation needs, each reporting its
 * outcome through a callback.
 */
package evlaria.customer

import com.google.gson.JsonObject

import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.models.Task
import evlaria.models.enums.TransportType
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.UpdateOperationResult

import java.util.Date

/**
 * vital dependencies for "customer as a driver" functionality
 */
interface ActiveCustomerTaskActions {
    fun acceptTask(taskId: Long, isFutureTask: Boolean, callback: TaskActionCallback)
    fun startTask(taskId: Long, callback: ResultCallback<TaskStartResult>)
    /**
     * Because the defaulted extras come before the callback, Kotlin callers that omit the extras
     * must pass the callback by name; overrides inherit the default.
     */
    fun arriveToWayPoint(taskId: Long, wayPointId: Long, serverRequestExtras: JsonObject? = null, callback: ResultCallback<ArriveWaypointResult>)
    fun leaveWayPoint(taskId: Long, wayPointId: Long, serverRequestExtras: JsonObject? = null ,
                         callback: ResultCallback<LeaveWaypointResult> )
    fun updateEta(taskId: Long, wayPointId: Long, eta: Date, callback: ResultCallback<UpdateOperationResult>)
    fun reportUserTransportType(transportType: TransportType, task: Task?,  callback: ResultCallback<NetworkResult>)
}
