package evlaria.controllers.geofence

import evlaria.location.geofence.WayPointTransitionData
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult

/**
 * Hears of waypoint geofence (hands-free) events and of the automatic arrive and leave they caused.
 */
interface WaypointGeofenceEventListener {
    fun onWaypointGeofenceTriggered(transitionData: WayPointTransitionData)

    fun onAutoArriveWaypointResult(transitionData: WayPointTransitionData, taskActionResult: ArriveWaypointResult)

    fun onAutoLeaveWaypointResult(transitionData: WayPointTransitionData, leaveWaypointResult: LeaveWaypointResult)
}
