/*
 * Turns a WrappedResponse into a LoginResponse. It checks, in order, for a missing response or a
 * network exception, then the HTTP status, then the JSON success flag, payload and rc code. Each
 * response it builds carries exactly one of a user, merchants or an error, with UNKNOWN as the
 * fallback.
 */
package evlaria.account

import evlaria.account.LoginError.CONNECTIVITY
import evlaria.account.LoginError.INVALID_CREDENTIALS
import evlaria.account.LoginError.INVALID_RESPONSE
import evlaria.account.LoginError.LOCKED
import evlaria.account.LoginError.TIMEOUT
import evlaria.account.LoginError.UNAUTHORIZED_AS_DRIVER
import evlaria.account.LoginError.UNKNOWN
import evlaria.connection.http.models.WrappedResponse
import evlaria.logging.BringgLog
import evlaria.util.annotations.Mockable
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

@Mockable
internal open class LoginResponseMapper {

    fun map(response: WrappedResponse?) = response.let {
        when {
            // A null response counts as a connectivity failure, so LoginRequestExecutor will try
            // another region.
            it == null || it.exception is UnknownHostException -> LoginResponse(error = CONNECTIVITY)
            it.exception is SocketTimeoutException -> LoginResponse(error = TIMEOUT)
            HttpURLConnection.HTTP_OK == it.statusCode -> it.jsonContent.let { jsonContent ->
                when {
                    // A user object wins when both it and merchants_data are present. A success
                    // body with neither becomes INVALID_RESPONSE.
                    jsonContent != null && jsonContent.optBoolean("success") -> when {
                        jsonContent.optJSONObject("user") != null -> {
                            val user = UserLoginResponse(jsonContent)
                            LoginResponse(user = user)
                        }
                        jsonContent.optJSONArray("merchants_data") != null -> {
                            LoginResponse(merchants = MerchantsLoginResponse(jsonContent))
                        }
                        else -> LoginResponse(error = INVALID_RESPONSE)
                    }
                    // A missing body or rc defaults to -1, so only rc 1 maps to LOCKED. For
                    // example, a 200 with success false and rc 2 becomes UNKNOWN.
                    with(jsonContent?.optInt("rc", -1) ?: -1) {
                        RESPONSE_CODE_LOCKED == this
                    } -> LoginResponse(error = LOCKED)
                    else -> LoginResponse(error = UNKNOWN)
                }
            }
            // On 401, rc 2 gives UNAUTHORIZED_AS_DRIVER; any other or missing rc gives
            // INVALID_CREDENTIALS.
            HttpURLConnection.HTTP_UNAUTHORIZED == it.statusCode ->
                with(it.jsonContent?.optInt("rc", -1) ?: -1) {
                    when (this) {
                        RESPONSE_CODE_NOT_A_DRIVER -> LoginResponse(error = UNAUTHORIZED_AS_DRIVER)
                        else -> LoginResponse(error = INVALID_CREDENTIALS)
                    }
                }
            else -> {
                // Any other status, such as 500, is logged and becomes UNKNOWN, which lets the
                // executor switch regions.
                BringgLog.error(LoginResponseMapper::class.java.simpleName, "got unknown login result, response.statusCode=${it.statusCode}, response content=${it.jsonContent}, response exception=${it.exception}")
                LoginResponse(error = UNKNOWN)
            }
        }
    }

    companion object {
        /**
         * rc values read from the login response body.
         */
        const val RESPONSE_CODE_LOCKED = 1
        const val RESPONSE_CODE_NOT_A_DRIVER = 2
    }
}
