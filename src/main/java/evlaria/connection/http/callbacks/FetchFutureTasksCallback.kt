/*
 * Receives fetched future tasks, or an error code such as ERROR_INVALID_RESPONSE with an optional
 * reason.
 */
package evlaria.connection.http.callbacks

import evlaria.models.tasks.Task

interface FetchFutureTasksCallback {
    fun onFetchFutureTasksSuccess(futureTasks: Collection<Task>)
    fun onFetchFutureTasksFailedError(errorCode: Int, reason: String? = null)

    companion object {
        const val ERROR_INVALID_RESPONSE = 1
    }
}
