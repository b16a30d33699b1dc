package evlaria.driver.model.result

import evlaria.models.Task

/**
 * Outcome of grouping tasks. Success carries the grouped task; Error keeps the server's message
 * when the server refused.
 */
sealed class CreateGroupTaskResult {

    /**
     * code is the server's rc for the refusals it reports; null for errors found on the device.
     */
    enum class ErrorCode(val code: Int?) {
        NOT_ONLINE(null),
        GROUPING_FAILED(null),
        USER_NOT_ALLOWED(1);

        companion object {
            /** Maps a server rc; an unknown rc gives GROUPING_FAILED. */
            @JvmStatic
            fun from(responseCode: Int): ErrorCode = entries.firstOrNull { it.code == responseCode } ?: GROUPING_FAILED
        }
    }

    data class Success(val task: Task) : CreateGroupTaskResult()
    data class Error(val error: ErrorCode, val message: String? = null) : CreateGroupTaskResult()
}
