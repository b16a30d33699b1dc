package evlaria.driver.model.result

import evlaria.models.Task

/**
 * Outcome of starting a task. TaskNotCompleted names the linked task that must be done first.
 */
sealed class TaskStartResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        NOT_ACCEPTED,
        TASK_IS_FUTURE,
        ALREADY_DONE,
        ALREADY_STARTED
    }

    data class Success(val task: Task) : TaskStartResult()
    data class TaskNotCompleted(val taskId: Long) : TaskStartResult()
    data class Error(val error: ErrorCode) : TaskStartResult()
}
