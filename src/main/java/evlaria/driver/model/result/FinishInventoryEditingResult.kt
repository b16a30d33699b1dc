package evlaria.driver.model.result

/**
 * Outcome of finishing the inventory edits of a waypoint.
 */
sealed class FinishInventoryEditingResult {

    enum class ErrorCode {
        NOT_ONLINE,
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND
    }

    data object Success : FinishInventoryEditingResult()
    data class Error(val error: ErrorCode) : FinishInventoryEditingResult()
}
