package evlaria.tasks

import evlaria.models.tasks.Task

/**
 * Result of creating a task on the server, delivered on the main thread.
 */
interface CreateTaskCallback {
    fun onTaskCreated(task: Task)

    /**
     * [message] is the server's message for SERVER_MESSAGE, otherwise what the response carried
     * (often empty or null).
     */
    fun onTaskCreateFailed(error: Error, message: String?)

    enum class Error {
        /** The server gave no response. */
        NO_RESPONSE,
        /** The server answered with a message instead of a task. */
        SERVER_MESSAGE,
        /** The response has no valid task id. */
        INVALID_TASK_ID,
        /** The response could not be made into a valid task. */
        INVALID_TASK_RESPONSE
    }
}
