package evlaria.driver.model.result

import evlaria.models.Waypoint
import evlaria.models.configuration.TaskActionItem

/**
 * Outcome of arriving at a waypoint. MandatoryActionsRequired lists the actions to do before the
 * arrival can go through. For ARRIVE_FAILED, resultCode is the arrive action's result code.
 */
sealed class WaypointArriveResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        WAYPOINT_NOT_FOUND,
        ARRIVE_FAILED
    }

    data class Success(val waypoint: Waypoint) : WaypointArriveResult()
    data class MandatoryActionsRequired(val actions: List<TaskActionItem>) : WaypointArriveResult()
    data class Error(val error: ErrorCode, val resultCode: Int = 0) : WaypointArriveResult()
}
