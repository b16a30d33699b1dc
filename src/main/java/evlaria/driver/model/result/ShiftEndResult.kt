package evlaria.driver.model.result

/**
 * Outcome of ending a shift. RetryLater: the end was not confirmed yet and is sent again later.
 * For FAILED, responseCode holds the EndShiftCallback error code.
 */
sealed class ShiftEndResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ON_SHIFT,
        FAILED
    }

    data object Success : ShiftEndResult()
    data object RetryLater : ShiftEndResult()
    data class Error(val error: ErrorCode, val responseCode: Int = 0) : ShiftEndResult()
}
