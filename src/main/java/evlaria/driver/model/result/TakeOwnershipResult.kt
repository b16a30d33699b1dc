package evlaria.driver.model.result

import evlaria.models.Task

/**
 * Outcome of taking ownership of the task a scan belongs to. Error carries the server's message
 * when the server refused.
 */
sealed class TakeOwnershipResult {

    /**
     * code is the server's rc for the refusals it reports; null for errors found on the device.
     */
    enum class ErrorCode(val code: Int?) {
        NETWORK(null),
        INVALID_TASK(null),
        SERVER_ERROR(null),
        NOT_ALLOWED(1),
        TASK_NOT_FOUND(2);

        companion object {
            /** Maps a server rc; a missing or unknown rc gives SERVER_ERROR. */
            @JvmStatic
            fun fromCode(code: Int?): ErrorCode =
                if (code == null) SERVER_ERROR else entries.firstOrNull { it.code == code } ?: SERVER_ERROR
        }
    }

    data class Success(val task: Task) : TakeOwnershipResult()
    data class Error(val error: ErrorCode, val message: String?) : TakeOwnershipResult()
}
