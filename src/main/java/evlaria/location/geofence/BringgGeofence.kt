/*
 * Base model for a circular geofence that converts itself to a Play Services Geofence and defines
 * equality over its region, transition and trigger fields. Subclasses supply the numeric id and
 * whether it is a home or a task geofence. triggerType starts as "geofence", and the companion
 * helper switches an existing instance to "gps".
 */
package evlaria.location.geofence

import com.google.android.gms.location.Geofence

abstract class BringgGeofence(
    private val geofenceId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val transitionType: Int = 0,
    val isSilent: Boolean = false
) {

    val isEnterTransition: Boolean
        get() = Geofence.GEOFENCE_TRANSITION_ENTER == transitionType

    val isExitTransition: Boolean
        get() = Geofence.GEOFENCE_TRANSITION_EXIT == transitionType

    val requestId: String get() = geofenceId

    abstract val id: Long

    abstract val isHomeGeofence: Boolean

    abstract val isTaskGeofence: Boolean

    /**
     * This is mutable and takes part in equals and hashCode, so changing it changes the object's
     * hash.
     */
    var triggerType: String = "geofence"

    /**
     * The request id is geofenceId, and an expiration of -1 is the library's never-expire value,
     * so the region stays registered until it is removed.
     */
    fun toGeofence(): Geofence {
        return Geofence.Builder()
            .setRequestId(geofenceId)
            .setTransitionTypes(transitionType)
            .setCircularRegion(latitude, longitude, radius)
            .setExpirationDuration(-1L)
            .build()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rather than using "is" means a HomeGeofence never equals a
        // TaskGeofence, even when every shared field matches.
        if (javaClass != other?.javaClass) return false

        other as BringgGeofence

        if (geofenceId != other.geofenceId) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (radius != other.radius) return false
        if (transitionType != other.transitionType) return false
        if (isSilent != other.isSilent) return false
        if (triggerType != other.triggerType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = geofenceId.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + radius.hashCode()
        result = 31 * result + transitionType
        result = 31 * result + isSilent.hashCode()
        result = 31 * result + triggerType.hashCode()
        return result
    }

    override fun toString(): String {
        // Any non-home geofence prints as TASK, and any non-enter transition prints as exit.
        return "BringgGeofence(" +
                "type=${(if (isHomeGeofence) "HOME" else "TASK")}_${if (isEnterTransition) "enter" else "exit"}, " +
                "geofenceId='$geofenceId', " +
                "latitude=$latitude, " +
                "longitude=$longitude, " +
                "radius=$radius, " +
                "transitionType=$transitionType, " +
                "isSilent=$isSilent, " +
                "triggerType='$triggerType')"
    }

    companion object {
        /**
         * This changes the passed instance in place and returns that same object rather than a
         * copy.
         */
        fun gpsGeofence(geofence: BringgGeofence): BringgGeofence {
            geofence.triggerType = "gps"
            return geofence
        }
    }
}
