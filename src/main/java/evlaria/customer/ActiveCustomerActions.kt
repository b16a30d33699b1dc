package evlaria.customer

import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.driver.model.result.TaskStartResult
import evlaria.models.enums.LoginResult
import evlaria.models.enums.LogoutResult
import evlaria.models.enums.TransportType
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.UpdateOperationResult

import java.util.Date

/**
 * defines actions customer can perform on command or on task
 */
interface ActiveCustomerActions {
    /**
     * order driver to login
     */
    fun login(token: String, secret: String, region: String, callback: ResultCallback<LoginResult>)

    /**
     * order driver to logout
     */
    fun logout(callback: ResultCallback<LogoutResult>)

    /**
     * start a task
     */
    fun startTask(id: Long, callback: ResultCallback<TaskStartResult>)

    /**
     * mark task's current waypoint as "arrived"
     */
    fun arriveToWaypoint(callback: ResultCallback<ArriveWaypointResult>)

    /**
     * An overload of arriveToWaypoint that also passes a CustomerVehicle. Like the other actions
     * here, it targets the task's current waypoint, so callers give no task or waypoint id.
     */
    fun arriveToWaypoint(vehicle: CustomerVehicle, callback: ResultCallback<ArriveWaypointResult>)

    /**
     * mark task's current waypoint as "left"
     */
    fun leaveWaypoint(callback: ResultCallback<LeaveWaypointResult>)

    /**
     * update task's current waypoint eta
     */
    fun updateWaypointEta(eta: Date, callback: ResultCallback<UpdateOperationResult>)

    /**
     * reports a user's [TransportType]
     */
    fun setUserTransportType(transportType: TransportType, callback: ResultCallback<NetworkResult>)
}
