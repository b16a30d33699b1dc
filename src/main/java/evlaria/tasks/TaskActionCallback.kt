package evlaria.tasks

/**
 * Outcome of a single task action, e.g. accepting a task. [onActionFailed] gets the server's
 * response code, or 1 when the task is missing locally.
 */
interface TaskActionCallback {
    fun onActionDone()
    fun onActionFailed(errorCode: Int)
}
