/*
 * Geofence for one waypoint of a task. Its id is taskId, and its request id joins wayPointId, a
 * literal 0 and transitionType, so waypoint 42 with transition 1 gives "4201".
 */
package evlaria.location.geofence

import evlaria.util.annotations.Mockable

@Mockable
open class TaskGeofence(
    val taskId: Long,
    val wayPointId: Long,
    latitude: Double,
    longitude: Double,
    radius: Float,
    transitionType: Int = 0,
    isSilent: Boolean
) : BringgGeofence("$wayPointId" + "0" + transitionType, latitude, longitude, radius, transitionType, isSilent) {

    override val id: Long
        get() = taskId

    override val isHomeGeofence: Boolean
        get() = false

    override val isTaskGeofence: Boolean
        get() = true

    /**
     * This extends the base equality with taskId and wayPointId, so both must match along with the
     * region and trigger fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as TaskGeofence

        if (taskId != other.taskId) return false
        if (wayPointId != other.wayPointId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + taskId.hashCode()
        result = 31 * result + wayPointId.hashCode()
        return result
    }
}
