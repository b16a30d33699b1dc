package evlaria.driver.model.result

import evlaria.models.Waypoint

/**
 * Outcome of a pickup step (start, arrive, finish) on a set of waypoints. Success carries the
 * waypoints the step was applied to.
 */
sealed class PickupActionResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        WAYPOINT_NOT_FOUND
    }

    data class Success(val waypoints: Collection<Waypoint>) : PickupActionResult()
    data class Error(val error: ErrorCode) : PickupActionResult()
}
