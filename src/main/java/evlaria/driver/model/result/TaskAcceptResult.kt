package evlaria.driver.model.result

import evlaria.models.Task

/**
 * Outcome of accepting a task. For ACCEPT_FAILED, responseCode is the code the accept request
 * failed with.
 */
sealed class TaskAcceptResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        ACCEPT_FAILED
    }

    data class Success(val task: Task) : TaskAcceptResult()
    data class Error(val error: ErrorCode, val responseCode: Int = 0) : TaskAcceptResult()
}
