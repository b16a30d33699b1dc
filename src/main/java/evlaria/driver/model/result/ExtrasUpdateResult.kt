/*
 * Represents updating extras as either the resulting JSON object or one ErrorCode that explains
 * the failure.
 */
package evlaria.driver.model.result

import org.json.JSONObject

sealed class ExtrasUpdateResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND
    }

    data class Success(val extras: JSONObject) : ExtrasUpdateResult()
    data class Error(val error: ErrorCode) : ExtrasUpdateResult()

}
