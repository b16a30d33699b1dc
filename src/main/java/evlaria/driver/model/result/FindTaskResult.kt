package evlaria.driver.model.result

import evlaria.models.Task

/**
 * The task an inventory scan string belongs to; task is null when an error is set.
 */
data class FindTaskResult(val task: Task?, val error: Error? = null) {

    val success: Boolean
        get() = error == null

    enum class Error {
        NOT_ONLINE,
        TASK_NOT_FOUND
    }
}
