package evlaria.location.parking_detection

import android.location.Location

/**
 * A parking/driving state change as reported to the server. Waypoint ids and geofence enter
 * times are 0 when unknown.
 */
data class ParkingDetectorData(
    val currentStateStartedTs: Long,
    val triggeredBy: String,
    val currentActivityName: String,
    val lastDrivingDuration: Long,
    val lastParkingDuration: Long,
    val closestWaypointId: Long,
    val closestWaypointGeofenceEnterTs: Long,
    val activeWaypointId: Long,
    val activeWaypointGeofenceEnterTs: Long,
    val stateChangeLocation: Location?
)
