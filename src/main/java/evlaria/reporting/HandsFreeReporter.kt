/*
 * Contract for reporting a geofence timeline with its type, action type and distance to the way
 * point.
 */
package evlaria.reporting

import evlaria.location.geofence.GeofenceTimeline

interface HandsFreeReporter {
    fun reportGeofenceTimeline(geofenceTimeline: GeofenceTimeline, type: Int,
                               actionType: Int, distanceToWayPoint: Float)
}
