/*
 * Maps a geofencing failure to its status-code name, or to GEOFENCE_UNKNOWN_ERROR for anything
 * that is not an ApiException.
 */
package evlaria.location.geofence

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes

object GeofenceErrorMessages {

    fun getErrorString(e: Exception): String {
        return if (e is ApiException) {
            GeofenceStatusCodes.getStatusCodeString(e.statusCode)
        } else "GEOFENCE_UNKNOWN_ERROR"
    }
}
