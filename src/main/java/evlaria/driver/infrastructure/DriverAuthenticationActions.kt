package evlaria.driver.infrastructure

import evlaria.account.LoginMerchant
import evlaria.content.ResultCallback
import evlaria.driver.model.result.DriverLoginResult
import evlaria.driver.model.result.PhoneVerificationRequestResult
import evlaria.driver.model.result.ResetPasswordRequestResult

/**
 * This class isolates everything you'll need to authenticate a user into your SDK
 */
interface DriverAuthenticationActions {
    /**
     * Logs in with a token and secret issued for the given region.
     */
    fun loginWithTokenAndSecret(
        region: String,
        token: String,
        secret: String,
        callback: ResultCallback<DriverLoginResult>
    )

    fun loginWithEmail(
        email: String,
        password: String,
        callback: ResultCallback<DriverLoginResult>,
    )

    /**
     * Same as the overload above, but targets a specific LoginMerchant.
     */
    fun loginWithEmail(
        email: String,
        password: String,
        merchant: LoginMerchant,
        callback: ResultCallback<DriverLoginResult>,
    )

    /**
     * The verification code comes from requestPhoneVerification.
     */
    fun loginWithPhone(
        phone: String,
        verificationCode: String,
        callback: ResultCallback<DriverLoginResult>,
    )

    fun loginWithPhone(
        phone: String,
        verificationCode: String,
        merchant: LoginMerchant,
        callback: ResultCallback<DriverLoginResult>,
    )

    /**
     * Logs in with an OIDC token. Like token-and-secret login, this needs a region.
     */
    fun loginWithOIDCToken(
        region: String,
        token: String,
        callback: ResultCallback<DriverLoginResult>
    )

    /** Given an email, sends a reset password link to the email attached to the driver account */
    fun requestResetPasswordLink(
        email: String,
        callback: ResultCallback<ResetPasswordRequestResult>
    )

    /**
     * Takes no callback, so completion is not reported.
     */
    fun logout()

    /** As required for phone login */
    fun requestPhoneVerification(phone: String, callback: ResultCallback<PhoneVerificationRequestResult>)
}
