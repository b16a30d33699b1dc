/*
 * Adapts the login and logout APIs to the driver-facing DriverAuthenticationActions interface.
 * Every login variant builds its own LoginCallback through loginCallback, and that adapter
 * captures the host's ResultCallback from that call, so two logins in flight never share a
 * callback. Reset-password and phone-verification results are handed on unchanged, only moved
 * through the executor. Logout reports nothing back.
 */
package evlaria.driver.implementation

import evlaria.account.LoginApi
import evlaria.account.LoginCallback
import evlaria.account.LoginError
import evlaria.account.LoginMerchant
import evlaria.account.LogoutApi
import evlaria.account.oidc.OpenIdConnectLoginConfig
import evlaria.content.ResultCallback
import evlaria.driver.infrastructure.DriverAuthenticationActions
import evlaria.driver.model.result.DriverLoginResult
import evlaria.driver.model.result.PhoneVerificationRequestResult
import evlaria.driver.model.result.ResetPasswordRequestResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag

import java.util.concurrent.Executor

/**
 * Hands every call on to the login API. Results reach the host's callback on the main thread,
 * through mainThreadExecutor.
 */
class DriverSdkAuthenticationActions(private val loginApi: LoginApi,
                                     private val logoutApi: LogoutApi,
                                     private val mainThreadExecutor: Executor) : DriverAuthenticationActions {

    /**
     * Token-and-secret login is the login API's QR-code login; region, token and secret are passed
     * on as given.
     */
    override fun loginWithTokenAndSecret(region: String, token: String, secret: String,
                                         callback: ResultCallback<DriverLoginResult>) {
        loginApi.loginWithQRCode(region, token, secret, loginCallback(callback))
    }

    override fun loginWithEmail(email: String, password: String, callback: ResultCallback<DriverLoginResult>) {
        loginApi.loginWithEmail(email, password, loginCallback(callback))
    }

    /**
     * The merchant overloads let a caller log in again with one of the merchants that a
     * MultipleMerchants result listed.
     */
    override fun loginWithEmail(email: String, password: String, merchant: LoginMerchant,
                                callback: ResultCallback<DriverLoginResult>) {
        loginApi.loginWithEmailAndMerchant(email, password, merchant, loginCallback(callback))
    }

    override fun loginWithPhone(phone: String, verificationCode: String, callback: ResultCallback<DriverLoginResult>) {
        loginApi.loginWithPhone(phone, verificationCode, loginCallback(callback))
    }

    override fun loginWithPhone(phone: String, verificationCode: String, merchant: LoginMerchant,
                                callback: ResultCallback<DriverLoginResult>) {
        loginApi.loginWithPhoneAndMerchant(phone, verificationCode, merchant, loginCallback(callback))
    }

    override fun loginWithOIDCToken(region: String, token: String, callback: ResultCallback<DriverLoginResult>) {
        loginApi.loginWithOIDCToken(region, token, loginCallback(callback))
    }

    /**
     * The forgotPassword result must already be a ResetPasswordRequestResult, since it reaches the
     * host callback without any mapping.
     */
    override fun requestResetPasswordLink(email: String, callback: ResultCallback<ResetPasswordRequestResult>) {
        loginApi.forgotPassword(email) { result -> mainThreadExecutor.execute { callback.onResult(result) } }
    }

    /**
     * Logout takes no callback and posts nothing, so the host learns nothing about its outcome
     * from this call.
     */
    override fun logout() {
        logoutApi.logout()
    }

    /**
     * Like requestResetPasswordLink, the confirmation result is forwarded as is, just run through
     * the executor.
     */
    override fun requestPhoneVerification(phone: String, callback: ResultCallback<PhoneVerificationRequestResult>) {
        loginApi.requestConfirmation(phone) { result -> mainThreadExecutor.execute { callback.onResult(result) } }
    }

    /**
     * Turns each LoginCallback outcome into its DriverLoginResult case.
     */
    private fun loginCallback(callback: ResultCallback<DriverLoginResult>) = object : LoginCallback {
        // Success has no payload, so one shared object is posted for every successful login.
        override fun onLoginSuccess() {
            post(DriverLoginResult.Success)
        }

        // The failure is logged on the thread that reported it, before the post, so the log entry
        // does not wait on the executor.
        override fun onLoginFailed(loginError: LoginError) {
            BringgLog.error(LogTag.LOGIN, "driver login failed, error=$loginError")
            post(DriverLoginResult.Error(loginError))
        }

        // The merchant list is wrapped as given, so the host chooses a merchant and calls a
        // merchant overload.
        override fun onLoginMultipleResults(merchants: List<LoginMerchant>) {
            post(DriverLoginResult.MultipleMerchants(merchants))
        }

        override fun onShouldLoginWithSSO(config: OpenIdConnectLoginConfig) {
            post(DriverLoginResult.ShouldLoginWithSSO(config))
        }

        // Every outcome goes through this one helper, so the host callback is never run inline on
        // the login API's thread but handed to mainThreadExecutor.
        private fun post(result: DriverLoginResult) {
            mainThreadExecutor.execute { callback.onResult(result) }
        }
    }
}
