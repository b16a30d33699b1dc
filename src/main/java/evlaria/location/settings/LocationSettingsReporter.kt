/*
 * Asks Play services for the device's location settings and caches the result for reporting as
 * named flags. The check runs asynchronously. On success it replaces the cached states. On failure
 * it logs an error and a non-fatal, keeping the old cache. Until the first success,
 * locationSettingsMap returns an empty map.
 */
package evlaria.location.settings

import android.content.Context
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.location.SettingsClient
import evlaria.logging.BringgLog

object LocationSettingsReporter {

    /**
     * Last successfully received states, written from the task's success listener.
     */
    private var locationSettingsStates: LocationSettingsStates? = null

    fun checkLocationSettings(context: Context) {
        // No location requests are added, so the request checks only general settings state.
        val builder = LocationSettingsRequest.Builder()

        val client: SettingsClient = LocationServices.getSettingsClient(context)
        val task = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener { locationSettingsResponse ->
            locationSettingsStates = locationSettingsResponse.locationSettingsStates
        }
            .addOnFailureListener { exception ->
                BringgLog.error(
                    "LocationSettingsReporter",
                    "checkLocationSettings on failure, request: $builder"
                )
                BringgLog.nonFatal(exception)
            }
    }

    fun locationSettingsMap(): Map<String, Boolean> =
        locationSettingsStates?.let {
            mapOf(
                "location_gps_usable" to it.isGpsUsable,
                "location_gps_present" to it.isGpsPresent,
                "location_network_location_usable" to it.isNetworkLocationUsable,
                "location_network_location_present" to it.isNetworkLocationPresent,
                "location_ble_usable" to it.isBleUsable,
                "location_ble_present" to it.isBlePresent
            )
        } ?: mapOf()

}
