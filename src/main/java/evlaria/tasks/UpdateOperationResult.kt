/*
 * Update operation outcome built only through the shared success value or error(); a null error
 * means success.
 */
package evlaria.tasks

data class UpdateOperationResult private constructor(val error:Error?) {
    companion object {
        val success = UpdateOperationResult(null)
        fun error(error: Error):
                UpdateOperationResult = UpdateOperationResult(error)
    }
    fun isSuccessful() = error == null

    enum class Error {
        TASK_NOT_FOUND, WAYPOINT_NOT_FOUND, SERVER_REQUEST_FAILED
    }
}
