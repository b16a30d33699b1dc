package evlaria.driver.model.result

/**
 * Outcome of starting a shift. For FAILED, responseCode holds the StartShiftCallback.RESULT_CODE_*
 * value the shift start reported.
 */
sealed class ShiftStartResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        ALREADY_ON_SHIFT,
        FAILED
    }

    data object Success : ShiftStartResult()
    data class Error(val error: ErrorCode, val responseCode: Int = 0) : ShiftStartResult()
}
