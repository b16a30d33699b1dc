/*
 * Merges waypoints received for a task with its current local waypoints, matching them by id. Each
 * incoming waypoint that differs from its local match, or has no match, is returned in input
 * order. For a matched waypoint, local start, check-in, check-out and ETA values are copied onto
 * the incoming object wherever it holds zero. Local status and address type always win. The
 * incoming objects are changed in place.
 */
package evlaria.models.tasks

import evlaria.logging.BringgLog
import java.util.LinkedList

class WaypointDataMigrator {

    private val TAG = "WaypointUpdateEventHandler"

    /**
     * @return waypoints that have been updated.
     */
    fun migrateLocalWaypointData(task: Task, waypointList: List<Waypoint>): List<Waypoint> {
        val wayPoints = task.wayPoints
        return migrateLocalWaypointData(wayPoints, waypointList)
    }

    /**
     * @return waypoints that have been updated.
     */
    internal fun migrateLocalWaypointData(waypoints: List<Waypoint>, updatedWaypoints: List<Waypoint>): List<Waypoint> {
        val waypointsUpdated = LinkedList<Waypoint>()
        // If ids repeat in the local list, the last waypoint with that id is kept.
        val existingWaypointsMap = waypoints.associateBy { it.id }

        for (waypoint in updatedWaypoints) {
            val existingWayPoint = existingWaypointsMap[waypoint.id]

            // The comparison runs before any copying, so a waypoint that differs only in fields
            // restored below still counts as updated.
            if (existingWayPoint != waypoint) {
                BringgLog.info(TAG, "waypoint updated,\nexisting=$existingWayPoint\nupdated=$waypoint")
                waypointsUpdated.add(waypoint)
            }
            if (existingWayPoint == null) {
                BringgLog.info(TAG, "found new waypoint, newWaypoint=$waypoint")
                continue
            }

            //maintain local waypoint data on the waypoint object if it was not modified remotely
            if (existingWayPoint.startedTime != 0L && waypoint.startedTime == 0L) {
                waypoint.startedTime = existingWayPoint.startedTime
            }

            if (existingWayPoint.checkinTime != 0L && waypoint.checkinTime == 0L) {
                waypoint.checkinTime = existingWayPoint.checkinTime
            }

            if (existingWayPoint.checkoutTime != 0L && waypoint.checkoutTime == 0L) {
                waypoint.checkoutTime = existingWayPoint.checkoutTime
            }

            if (existingWayPoint.etaTime != 0L && waypoint.etaTime == 0L) {
                // The ETA is copied through its string form, taken from the eta property of the
                // existing waypoint.
                waypoint.setEtaString(existingWayPoint.eta)
            }

            if (existingWayPoint.status != waypoint.status) {
                waypoint.status = existingWayPoint.status
            }

            if (existingWayPoint.addressType != waypoint.addressType) {
                waypoint.addressType = existingWayPoint.addressType
            }
        }
        return waypointsUpdated
    }
}
