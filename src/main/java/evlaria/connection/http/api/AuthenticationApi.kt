package evlaria.connection.http.api

import evlaria.account.LoginResponse
import evlaria.connection.http.callbacks.ResponseCallback

internal interface AuthenticationApi {

    /**
     * Login calls return LoginResponse directly, unlike logout, which reports through a callback.
     */
    fun loginWithPhone(phone: String, verificationCode: String, merchantUuid: String?, countryCode: String): LoginResponse

    fun loginWithEmail(email: String, password: String, merchantUuid: String?): LoginResponse

    fun loginWithOIDCToken(token: String): LoginResponse

    fun loginWithQRCode(token: String, secret: String): LoginResponse

    fun refreshTokens(url: String): LoginResponse

    /**
     * Notify the server that the current user has logged out.
     *
     * @param callback The callback interface to be notified about the server response
     */
    fun logout(callback: ResponseCallback?)

    /**
     * Requests new verification code for the received [phone]
     *
     * @param phone Driver's phone number to use for login.
     * @return true for success, false otherwise
     */
    fun requestPhoneVerificationCode(phone: String): Boolean

    fun requestResendPassword(email: String) : Boolean

    /**
     * Takes the same token and secret pair as loginWithQRCode.
     */
    fun createLoginUrl(token: String, secret: String): String
}
