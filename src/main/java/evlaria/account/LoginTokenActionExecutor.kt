/*
 * Turns a token-secret pair into a login, choosing what to do from who is already signed in.
 * refreshTokens rejects an empty region. The request then runs on the network executor, and its
 * response is judged on the main thread against the current user and session. When a different
 * user replaces an existing session, the current user is cleared, logout is called on the network
 * executor, and the new user is then logged in on the main thread. Every stage reaches the caller
 * through the one ResultCallback, which in that replacement path can receive a second stage.
 */
package evlaria.account

import evlaria.SDKExecutors
import evlaria.account.oidc.OpenIdConnectLoginConfig
import evlaria.connection.http.api.AuthenticationApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.content.ResultCallback
import evlaria.logging.BringgLog
import evlaria.util.ext.StringExtensions
import org.json.JSONObject

/**
 * Executes login token actions (e.g. token refresh)
 * This component relies on [EndPointConfigProvider] and on session state to be up-to-date.
 */
open class LoginTokenActionExecutor internal constructor(
    private val userAccount: UserAccount,
    private val endPointConfigProvider: EndPointConfigProvider,
    private val api: AuthenticationApi,
    private val executors: SDKExecutors
) {

    companion object {
        private const val LOG_TAG = "LoginTokenExecutor"
    }

    /**
     * Exchange a token-secret pair for a logged-in user
     * @param region region to refresh token in
     * @param token token to refresh
     * @param secret secret to refresh
     * @param callback callback to deliver login stage to
     */
    fun refreshTokens(region: String, token: String, secret: String, callback: ResultCallback<TokensRefreshStage>) {
        // Only the region is checked here; an empty token or secret still goes on to the network
        // call.
        when {
            StringExtensions.isNullOrEmpty(region) -> callback.onResult(TokensRefreshStage.INVALID_REGION)
            else -> refreshTokensExistingUser(region, token, secret, callback)
        }
    }

    private fun refreshTokensExistingUser(region: String, token: String, secret: String, callback: ResultCallback<TokensRefreshStage>) {
        BringgLog.info(LOG_TAG, "got refresh tokens when already logged-in, starting refresh tokens flow")

        val endpointUrl = endPointConfigProvider.getApiUrl(region)
        // The request URL is the region's API base URL followed by the path that createLoginUrl
        // builds from the token and secret.
        val url = "$endpointUrl${api.createLoginUrl(token, secret)}"

        // the login call runs on the network thread, its result is handled on the main thread
        executors.network().execute {
            val loginResponse = api.refreshTokens(url)
            executors.mainThread().execute { onRefreshTokensResult(region, loginResponse, callback) }
        }
    }

    /**
     * Branches are tried in order, and a response with no user wins first, so a failed call leaves
     * the stored account alone. Example: current user id 7 and response user id 7 gives SAME_USER.
     * Response user id 9 with no session logs in directly. Id 9 while a session exists takes the
     * logout path.
     */
    private fun onRefreshTokensResult(region: String, loginResponse: LoginResponse, callback: ResultCallback<TokensRefreshStage>) {
        val currentUser = userAccount.currentUser()
        val newUser = loginResponse.user?.user
        when {
            newUser == null -> {
                BringgLog.info(LOG_TAG, "got refresh tokens got no user, login failed, response=$loginResponse")
                callback.onResult(TokensRefreshStage.LOGIN_FAILED)
            }
            currentUser != null && newUser.id == currentUser.id -> {
                BringgLog.info(LOG_TAG, "user already logged in")
                callback.onResult(TokensRefreshStage.SAME_USER)
            }
            userAccount.currentSession() == null -> {
                BringgLog.info(LOG_TAG, "refresh tokens logging in new user")
                userAccount.updateRegion(region)
                // A null callback is passed, so the outcome of loginWithResponse is not reported,
                // and LOGIN_SUCCESS below is sent right away without waiting for it.
                onUserLogin(region, loginResponse, null)
                callback.onResult(TokensRefreshStage.LOGIN_SUCCESS)
            }
            else -> {
                BringgLog.info(LOG_TAG, "refresh tokens logging out current user")
                // CURRENT_USER_LOGOUT is delivered before the logout starts. The same callback may
                // later get LOGIN_SUCCESS or LOGIN_ERROR through OnUserLoginCallback when the new
                // login reports back.
                callback.onResult(TokensRefreshStage.CURRENT_USER_LOGOUT)
                userAccount.clearCurrentUser()
                executors.network().execute(LogoutAndSetUserRunnable(this, region, loginResponse, callback))
            }
        }
    }

    private fun onUserLogin(region: String, loginResponse: LoginResponse, callback: ResultCallback<TokensRefreshStage>?) {
        userAccount.loginWithResponse(region, loginResponse, OnUserLoginCallback(this, callback))
    }

    /**
     * Callback for login completion
     */
    private class OnUserLoginCallback(val executor: LoginTokenActionExecutor, val callback: ResultCallback<TokensRefreshStage>?) : LoginCallback {

        /**
         * Multiple merchants and the SSO request below both end as LOGIN_ERROR, because this flow
         * offers no merchant choice or SSO step.
         */
        override fun onLoginMultipleResults(merchants: List<LoginMerchant>) {
            onLoginFailed(LoginError.INVALID_RESPONSE)
        }

        override fun onLoginFailed(loginError: LoginError) {
            // Results are posted to the main thread; when the callback is null, the outcome is
            // dropped.
            if (callback != null) executor.executors.mainThread().execute { callback.onResult(TokensRefreshStage.LOGIN_ERROR) }
        }

        override fun onLoginSuccess(event: LoginEvent) {
            onLoginSuccess()
        }

        override fun onLoginSuccess() {
            if (callback != null) executor.executors.mainThread().execute { callback.onResult(TokensRefreshStage.LOGIN_SUCCESS) }
        }

        override fun onShouldLoginWithSSO(config: OpenIdConnectLoginConfig) {
            onLoginFailed(LoginError.INVALID_RESPONSE)
        }
    }

    /**
     * Logs out the current user, then sets the new user
     */
    private class LogoutAndSetUserRunnable(
        val executor: LoginTokenActionExecutor,
        val region: String,
        val loginResponse: LoginResponse,
        val callback: ResultCallback<TokensRefreshStage>
    ) : Runnable {

        /**
         * Runs on the network executor; whatever the logout returns is handled in LogoutCallback.
         */
        override fun run() {
            executor.api.logout(
                LogoutCallback(
                    this
                )
            )
        }

        /**
         * Continues with the new user login whether the logout succeeded or failed
         */
        internal class LogoutCallback(val runnable: LogoutAndSetUserRunnable) : ResponseCallback {
            override fun onSuccess(response: JSONObject) {
                logAndRelogin()
            }

            override fun onError(statusCode: Int, responseCode: Int, message: String) {
                logAndRelogin()
            }

            /**
             * Moves back to the main thread before touching the account, the same thread
             * onRefreshTokensResult ran on.
             */
            private fun logAndRelogin() {
                BringgLog.info(LOG_TAG, "refresh tokens current user logged out, starting new user login, region=${runnable.region}, " +
                        "user=${runnable.loginResponse.user?.user}")
                runnable.executor.executors.mainThread().execute(PostLogoutLoginRunnable(this))
            }
        }

    }

    private class PostLogoutLoginRunnable(val logoutCallback: LogoutAndSetUserRunnable.LogoutCallback) : Runnable {
        override fun run() {
            // The region is set before loginWithResponse, the same order as the direct-login
            // branch.
            logoutCallback.runnable.executor.userAccount.updateRegion(logoutCallback.runnable.region)
            logoutCallback.runnable.executor.onUserLogin(logoutCallback.runnable.region, logoutCallback.runnable.loginResponse,
                    logoutCallback.runnable.callback)
        }
    }

}
