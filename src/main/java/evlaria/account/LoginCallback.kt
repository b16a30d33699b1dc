/*
 * Receives login outcomes: success with or without an event, failure, multiple merchants to choose
 * from, or a redirect to SSO login.
 */
package evlaria.account

import evlaria.account.oidc.OpenIdConnectLoginConfig
import evlaria.logging.BringgLog
import evlaria.logging.LogTag

interface LoginCallback {
    fun onLoginSuccess()

    /**
     * The default implementation logs the event and then calls the no-argument onLoginSuccess, so
     * implementers only need to override that overload.
     */
    fun onLoginSuccess(event: LoginEvent) {
        BringgLog.info(LogTag.LOGIN, "onLoginSuccess() called with: event = [$event]")
        onLoginSuccess()
    }

    fun onLoginFailed(loginError: LoginError)

    fun onLoginMultipleResults(merchants: List<LoginMerchant>)

    fun onShouldLoginWithSSO(config: OpenIdConnectLoginConfig)
}
