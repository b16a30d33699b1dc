package evlaria.location.regiondetection

import android.location.Location
import com.google.gson.JsonObject
import evlaria.location.geofence.BringgGeofence
import evlaria.location.geofence.TaskGeofence
import evlaria.util.LocationUtil

/**
 * A geofence alert as the region detection handles it: the geofence that fired, where the device
 * was and when. Ids that do not apply to the geofence kind (home or task) are 0.
 */
open class SmartAlertData @JvmOverloads constructor(
    val geofence: BringgGeofence,
    val location: Location?,
    val triggeredTs: Long = System.currentTimeMillis()
) {
    val transitionType: Int
        get() = geofence.transitionType

    /** "geofence" or "gps", see [BringgGeofence.triggerType]. */
    val triggerType: String
        get() = geofence.triggerType

    val homeId: Long
        get() = if (geofence.isHomeGeofence) geofence.id else 0L

    val taskId: Long
        get() = (geofence as? TaskGeofence)?.taskId ?: 0L

    val waypointId: Long
        get() = (geofence as? TaskGeofence)?.wayPointId ?: 0L

    /**
     * The device position at this alert and its distance from the geofence centre; empty without
     * a location.
     */
    fun toJson(): JsonObject = JsonObject().apply {
        location?.let {
            addProperty("lat", it.latitude)
            addProperty("lng", it.longitude)
            addProperty("accuracy", it.accuracy)
            addProperty("speed", it.speed)
            addProperty("distance", LocationUtil.distanceBetween(it, geofence.latitude, geofence.longitude))
        }
    }
}
