/*
 * Runs login requests on the network executor and hands each LoginResponse to its callback on the
 * main thread. Email and phone logins first switch to the given merchant's region. They then call
 * the supplied LoginResponseFetcher. If no merchant was given and exactly one comes back, they
 * restart with that merchant; otherwise they keep switching regions while the response allows it.
 * Token-and-secret login calls ApiManager directly through nested Runnable tasks. dispatchResult
 * maps a merchant list to multiple-results, SSO or failure callbacks.
 */
package evlaria.account

import androidx.annotation.VisibleForTesting
import evlaria.connection.http.api.ApiManager
import evlaria.logging.BringgLog
import evlaria.logging.LogTag.LOGIN
import evlaria.providers.RegionProvider
import evlaria.util.Executors
import evlaria.util.Utils.getStringHiddenStringValue
import evlaria.util.annotations.Mockable
import evlaria.util.ext.StringExtensions

@Mockable
open internal class LoginRequestExecutor(
    private val apiManager: ApiManager,
    private val regionProvider: RegionProvider,
    private val environmentRegionSetter: EnvironmentRegionSetter,
    private val loginAttemptListener: LoginAttemptListener,
    private val executors: Executors
) {
    private val tag = LoginRequestExecutor::class.java.simpleName

    /**
     * Returns at once; the request, any restart and any region retries run on the network
     * executor, and the callback runs later on the main thread.
     */
    open fun loginWithEmail(
        email: String,
        password: String,
        merchant: LoginMerchant?,
        loginResponseFetcher: LoginResponseFetcher,
        callback: LoginResultCallback
    ) {
        executors.network().execute {
            // A merchant with an empty region is only logged, so the request goes to whatever
            // region regionProvider currently holds.
            merchant?.let {
                val merchantRegion = it.region
                if (StringExtensions.isNullOrEmpty(merchantRegion)) {
                    BringgLog.error(tag, "merchant region is empty, merchant=$it")
                } else {
                    BringgLog.info(LOGIN, "switching region from ${regionProvider.region} to $merchantRegion for merchant=$it")
                    environmentRegionSetter.setRegion(merchantRegion)
                }
            }

            BringgLog.info(LOGIN, "starting login by email for ${getStringHiddenStringValue(email)}, merchant=$merchant, region=${regionProvider.region}")
            var loginResult = loginResponseFetcher.login(email, password, merchant?.uuid)
            val merchantsData = loginResult.merchants
            // Only a null merchant, exactly one returned merchant and no OIDC config lead to a
            // restart with that merchant, which also switches to its region. The nested call posts
            // the callback itself, so this branch neither notifies the listener nor posts a
            // result.
            if (merchant == null && merchantsData != null && merchantsData.hasSingleMerchant() && merchantsData.merchants.first().oidcConfig == null) {
                loginWithEmail(email, password, merchantsData.merchants[0], loginResponseFetcher, callback)
            } else {
                // Loops only while the error is UNKNOWN or CONNECTIVITY. Each pass moves to the
                // next region and retries with the same merchant uuid. It stops once
                // switchToNextRegion returns an empty value, keeping the last failed response.
                while (shouldSwitchRegion(loginResult)) {
                    val nextRegion = environmentRegionSetter.switchToNextRegion()

                    if (StringExtensions.isNullOrEmpty(nextRegion)) {
                        // error - no more regions to check
                        BringgLog.error(tag, "tried all regions, can't login")
                        break
                    }

                    loginResult = loginResponseFetcher.login(email, password, merchant?.uuid)
                }
                // Called once per finished attempt, before the result is posted, whether the login
                // succeeded or every region failed.
                loginAttemptListener.onLoginAttemptDone()
                BringgLog.info(LOGIN, "login result=$loginResult")
                // loginResult is captured after the loop, so the callback sees the final region's
                // response.
                executors.mainThread().execute {

                    callback.onLoginResult(loginResult)
                }
            }
        }
    }

    /**
     * Same flow as loginWithEmail. countryCode only appears in the log and the restart; it is
     * never passed to the fetcher.
     */
    open fun loginWithPhone(
        phone: String,
        verificationCode: String,
        merchant: LoginMerchant?,
        countryCode: String,
        loginResponseFetcher: LoginResponseFetcher,
        callback: LoginResultCallback
    ) {
        executors.network().execute {
            merchant?.let {
                val merchantRegion = it.region
                if (StringExtensions.isNullOrEmpty(merchantRegion)) {
                    BringgLog.error(tag, "merchant region is empty, merchant=$it")
                } else {
                    BringgLog.info(LOGIN, "switching region from ${regionProvider.region} to $merchantRegion for merchant=$it")
                    environmentRegionSetter.setRegion(merchantRegion)
                }
            }

            BringgLog.info(LOGIN, "starting login by phone for ${getStringHiddenStringValue(phone)}, merchant=$merchant, countryCode=$countryCode, region=${regionProvider.region}")

            // The phone goes in as credentials and the verification code as validation.
            var loginResult = loginResponseFetcher.login(phone, verificationCode, merchant?.uuid)
            val merchantsData = loginResult.merchants
            if (merchant == null && merchantsData != null && merchantsData.hasSingleMerchant() && merchantsData.merchants.first().oidcConfig == null) {
                loginWithPhone(phone, verificationCode, merchantsData.merchants[0], countryCode, loginResponseFetcher, callback)
            } else {
                while (shouldSwitchRegion(loginResult)) {
                    val nextRegion = environmentRegionSetter.switchToNextRegion()

                    if (StringExtensions.isNullOrEmpty(nextRegion)) {
                        // error - no more regions to check
                        BringgLog.error(tag, "tried all regions, can't login")
                        break
                    }

                    loginResult = loginResponseFetcher.login(phone, verificationCode, merchant?.uuid)
                }
                loginAttemptListener.onLoginAttemptDone()
                BringgLog.info(LOGIN, "login result=$loginResult")
                executors.mainThread().execute {
                    callback.onLoginResult(loginResult)
                }
            }
        }
    }

    open fun loginWithTokenAndSecret(token: String, secret: String, callback: LoginResultCallback) {
        // No region pinning, merchant restart or region switching here, and loginAttemptListener
        // is not notified.
        executors.network().execute(TokenLoginTask(this, token, secret, callback))
    }

    @VisibleForTesting
    open fun shouldSwitchRegion(loginResponse: LoginResponse) = loginResponse.allowToSwitchRegion()

    /**
     * A merchant list that is not a single merchant goes to onLoginMultipleResults. A single
     * merchant with an OIDC config goes to onShouldLoginWithSSO. Anything else, including a null
     * list or one merchant without OIDC, ends in onLoginFailed(UNKNOWN).
     */
    open fun dispatchResult(result: LoginResponse, callback: LoginCallback) {
        result.merchants?.let { merchants ->
            if (!merchants.hasSingleMerchant()) {
                callback.onLoginMultipleResults(merchants.merchants)
                return
            }
            merchants.merchants[0].oidcConfig?.let {
                BringgLog.info(LOGIN, "merchant has open id connect config, user should login with sso")
                callback.onShouldLoginWithSSO(it)
                return
            }
        }
        callback.onLoginFailed(LoginError.UNKNOWN)
    }

    /**
     * Reads the outer class's private fields through the executor reference it holds. The blocking
     * loginWithQRCode call runs on the network thread.
     */
    private class TokenLoginTask(private val executor: LoginRequestExecutor, private val token: String, private val secret: String, private val callback: LoginResultCallback) : Runnable {

        override fun run() {
            BringgLog.info(LOGIN, "starting login by token and secret token=${getStringHiddenStringValue(token)}, secret=${getStringHiddenStringValue(secret)}, region=${executor.regionProvider.region}")
            val loginResult = executor.apiManager.loginWithQRCode(token, secret)
            BringgLog.info(LOGIN, "login result=$loginResult")
            executor.executors.mainThread().execute(TokenLoginResultTask(this, loginResult))
        }

        /**
         * Keeps the outer task only to reach its callback when run on the main thread.
         */
        private class TokenLoginResultTask(private val task: TokenLoginTask, private val response: LoginResponse) : Runnable {
            override fun run() {
                task.callback.onLoginResult(response)
            }
        }
    }
}
