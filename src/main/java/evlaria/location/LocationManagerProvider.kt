package evlaria.location

/**
 * Owns the location update request; asked to renew it, e.g. after the server answered a shift
 * start.
 */
interface LocationManagerProvider {
    fun updateLocationRequest()
}
