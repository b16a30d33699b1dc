/*
 * Declares the operations on a task's waypoints: arriving, leaving, ETA updates, recording a
 * chosen checkout activity type and updating waypoint data. Three of them report through a
 * ResultCallback, while updateWaypoint returns LiveData.
 */
package evlaria.tasks

import androidx.lifecycle.LiveData
import com.google.gson.JsonObject
import evlaria.content.ResultCallback
import evlaria.driver.model.result.WaypointUpdateResult
import evlaria.models.WayPointUpdatedDataFromApp

interface WaypointActions {

    fun arriveToWayPoint(taskId: Long, wayPointId: Long, type: Int, serverRequestExtras: JsonObject? = null, callback: ResultCallback<ArriveWaypointResult>)
    /**
     * Because serverRequestExtras has a default but comes before callback, callers that leave it
     * out must pass callback by name.
     */
    fun leaveWayPoint(taskId: Long, wayPointId: Long, type: Int, serverRequestExtras: JsonObject? = null, callback: ResultCallback<LeaveWaypointResult>)
    fun updateWaypointEta(taskId: Long, wayPointId: Long, etaMillis: Long, callback: ResultCallback<UpdateOperationResult>)

    fun checkoutActivityTypeChosen(taskId: Long, waypointId: Long)

    //wayPoints
    fun updateWaypoint(updateData: WayPointUpdatedDataFromApp): LiveData<WaypointUpdateResult>

}
