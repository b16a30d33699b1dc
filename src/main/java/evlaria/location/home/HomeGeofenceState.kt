package evlaria.location.home

/**
 * Which home geofence fired, told by the request id prefix that HomeGeofenceGenerator gives it:
 * the home itself, or the area around a beacon-enabled home where beacons are looked for.
 */
enum class HomeGeofenceState(private val requestIdPrefix: String) {
    HOME_ENTER("home_enter_"),
    HOME_EXIT("home_exit_"),
    BEACON_AREA_ENTER("home-for-beacon_enter_"),
    BEACON_AREA_EXIT("home-for-beacon_exit_");

    companion object {
        @JvmStatic
        fun fromRequestId(requestId: String): HomeGeofenceState? =
            values().firstOrNull { requestId.startsWith(it.requestIdPrefix) }
    }
}
