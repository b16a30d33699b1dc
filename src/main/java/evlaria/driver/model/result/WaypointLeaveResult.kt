package evlaria.driver.model.result

import evlaria.models.Waypoint
import evlaria.models.configuration.TaskActionItem

/**
 * Outcome of leaving a waypoint. Success carries the task's next waypoint, null when none is left.
 * For LEAVE_FAILED, resultCode is the leave action's result code.
 */
sealed class WaypointLeaveResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        WAYPOINT_NOT_FOUND,
        LEAVE_FAILED
    }

    data class Success(val nextWaypoint: Waypoint?) : WaypointLeaveResult()
    data class MandatoryActionsRequired(val actions: List<TaskActionItem>) : WaypointLeaveResult()
    data class Error(val error: ErrorCode, val resultCode: Int = 0) : WaypointLeaveResult()
}
