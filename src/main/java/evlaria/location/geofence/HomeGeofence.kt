/*
 * Geofence around a home location, identified by homeId and always registered as silent. It
 * reports itself as a home geofence rather than a task geofence.
 */
package evlaria.location.geofence

import evlaria.util.annotations.Mockable

@Mockable
open class HomeGeofence(
    val homeId: Long,
    geofenceId: String,
    latitude: Double,
    longitude: Double,
    radius: Float,
    transition: Int
) : BringgGeofence(geofenceId, latitude, longitude, radius, transition, isSilent = true) {

    override val id: Long
        get() = homeId

    override val isHomeGeofence: Boolean
        get() = true

    override val isTaskGeofence: Boolean
        get() = false

    /**
     * This builds on the base equality, so two homes match only if their region, transition,
     * trigger type and homeId all agree.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as HomeGeofence

        if (homeId != other.homeId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + homeId.hashCode()
        return result
    }
}
