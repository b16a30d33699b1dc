/*
 * Takes one waypoint transition and returns a Boolean outcome for it.
 */
package evlaria.location.geofence

interface TaskGeofenceEventExecutor {
    fun handleWayPointGeofence(wayPointTransitionData: WayPointTransitionData): Boolean
}
