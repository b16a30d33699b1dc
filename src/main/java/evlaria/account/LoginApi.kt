/*
 * Declares the login entry points: email, phone, OIDC token, QR code and merchant-specific
 * variants, all reporting through LoginCallback. It also declares phone confirmation, password
 * reset and token refresh, which report through ResultCallback.
 */
package evlaria.account

import evlaria.content.ResultCallback

@Suppress("unused")
interface LoginApi {

    fun loginWithEmail(email: String, password: String, callback: LoginCallback)

    fun loginWithOIDCToken(region: String, token: String, callback: LoginCallback)

    fun loginWithQRCode(region: String, token: String, secret: String, callback: LoginCallback)

    fun loginWithPhone(phone: String, verificationCode: String, callback: LoginCallback)

    fun loginWithEmailAndMerchant(email: String, password: String, merchant: LoginMerchant, callback: LoginCallback)

    fun loginWithPhoneAndMerchant(phone: String, verificationCode: String, merchant: LoginMerchant, callback: LoginCallback)

    fun requestConfirmation(phone: String, callbackPhoneVerificationCode: ResultCallback<PhoneVerificationCodeRequest>)

    fun forgotPassword(email: String, requestCallback: ResultCallback<ResetPasswordRequestCallback>)

    fun refreshTokens(region: String, token: String, secret: String, callback: ResultCallback<TokensRefreshStage>)

    /**
     * Takes no callback, so callers get no direct result from this call.
     */
    fun refreshUser()
}
