/*
 * Tells the CustomerAsDriverImplementor about a hands-free transition of a task, but only after an
 * automatic arrive or leave succeeded.
 */
package evlaria.customer

import evlaria.controllers.geofence.WaypointGeofenceEventListener
import evlaria.location.geofence.WayPointTransitionData
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult

class ActiveCustomerHandsFreeListener(val activeCustomerActions: CustomerAsDriverImplementor): WaypointGeofenceEventListener {

    /**
     * Raw geofence triggers are ignored; only the outcomes of the automatic actions matter.
     */
    override fun onWaypointGeofenceTriggered(transitionData: WayPointTransitionData) { /*No op*/ }

    override fun onAutoArriveWaypointResult(transitionData: WayPointTransitionData, taskActionResult: ArriveWaypointResult) {
        if (taskActionResult.success())
            activeCustomerActions.onHandsFreeTransition(transitionData.taskId)
    }

    override fun onAutoLeaveWaypointResult(transitionData: WayPointTransitionData, leaveWaypointResult: LeaveWaypointResult) {
        if (leaveWaypointResult.success())
            activeCustomerActions.onHandsFreeTransition(transitionData.taskId)
    }

}
