package evlaria.location.geofence

/**
 * The geofences that are registered right now, home and task ones.
 */
interface GeofenceProvider {
    val currentGeofences: Collection<BringgGeofence>
}
