package evlaria.providers

import evlaria.location.geofence.BringgGeofence

/**
 * Registers geofences with the device's geofencing.
 */
interface GeofenceRegistrationProvider {
    fun addGeofences(geofences: List<BringgGeofence>)
}
