package evlaria.driver.model.result

import evlaria.models.Waypoint

/**
 * Outcome of updating a waypoint with the app's data. Success carries the updated waypoint.
 */
sealed class WaypointUpdateResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND
    }

    data class Success(val waypoint: Waypoint) : WaypointUpdateResult()
    data class Error(val error: ErrorCode) : WaypointUpdateResult()
}
