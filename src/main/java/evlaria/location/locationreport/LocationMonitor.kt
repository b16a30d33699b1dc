package evlaria.location.locationreport

import evlaria.location.updates.LocationUpdateParams

/**
 * Follows the device location; new params replace the running location request.
 */
interface LocationMonitor {
    fun setUpdateParams(params: LocationUpdateParams)
}
