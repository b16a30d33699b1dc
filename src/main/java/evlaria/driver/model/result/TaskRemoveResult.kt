package evlaria.driver.model.result

/**
 * Outcome of a task remove event; taskId is the removed task, null when an error is set.
 */
data class TaskRemoveResult(val error: Error? = null, val taskId: Long? = null) {

    val success: Boolean
        get() = error == null

    enum class Error {
        TASK_NOT_FOUND
    }
}
