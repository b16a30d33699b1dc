package evlaria.driver.model.result

/**
 * Outcome of rejecting a task; success only when no error is set.
 */
data class TaskRejectResult(val error: Error? = null) {

    val success: Boolean
        get() = error == null

    enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND
    }
}
