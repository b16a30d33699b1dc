/*
 * Interprets a server JSON reply. Success needs a true "success" flag, while error also treats a
 * nonzero "rc" as failure and reports a missing reply separately.
 */
package evlaria.connection

import org.json.JSONObject

class NetworkResult(private val response: JSONObject?) {

    fun success(): Boolean {
        return response?.optBoolean("success") == true
    }

    fun error(): Error? {
        val resp = response ?: return Error.NO_SERVER_RESPONSE
        if (!resp.optBoolean("success") || resp.optInt("rc", 0) != 0) {
            return Error.SERVER_REQUEST_FAILED
        }

        return null
    }

    enum class Error {
        NO_SERVER_RESPONSE,
        SERVER_REQUEST_FAILED,
    }
}
