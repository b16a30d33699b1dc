package evlaria.customer

import evlaria.models.tasks.Task

/**
 * Result of fetching one task from the server.
 */
interface FetchTaskCallback {
    fun onFetchTaskSuccess(task: Task)

    /**
     * [errorCode] is the HTTP status of the failed fetch, 0 when no response came back.
     */
    fun onFetchTaskFailure(errorCode: Int)
}
