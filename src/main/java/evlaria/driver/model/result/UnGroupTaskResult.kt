package evlaria.driver.model.result

import evlaria.models.Task

/**
 * Outcome of ungrouping a group task. Success carries the tasks the group was split into.
 */
sealed class UnGroupTaskResult {

    /**
     * code is the server's rc for the refusals it reports; null for errors found on the device.
     */
    enum class ErrorCode(val code: Int?) {
        NOT_ONLINE(null),
        FAILED_TO_UNGROUP(null),
        USER_NOT_ALLOWED(1),
        TASK_NOT_FOUND(2),
        INVALID_TASK(3);

        companion object {
            /** Maps a server rc; an unknown rc gives FAILED_TO_UNGROUP. */
            @JvmStatic
            fun from(responseCode: Int): ErrorCode = entries.firstOrNull { it.code == responseCode } ?: FAILED_TO_UNGROUP
        }
    }

    data class Success(val tasks: Collection<Task>) : UnGroupTaskResult()
    data class Error(val error: ErrorCode, val message: String? = null) : UnGroupTaskResult()
}
