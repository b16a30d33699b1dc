/*
 * Every sign-in path ends in the same state: the user, the session token, a count of logins
 * awaiting an answer, and the regions tried so far. Each login request wraps the host's
 * LoginCallback in resultCallback. That callback counts the request as in flight until its
 * LoginResponse comes back, then sends a success to loginWithResponse. loginWithResponse stores
 * the token and user and gives the token to the credential listeners. Only after
 * postLoginOperations succeeds does startSession set the in-memory user and session and publish
 * them. restoreSession reaches startSession from storage, clearCurrentUser undoes memory and
 * storage together, and setRegion records each region it sets so that switchToNextRegion skips it
 * until onLoginAttemptDone.
 */
package evlaria.account

import android.content.Context
import android.os.Looper
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import evlaria.SDKExecutors
import evlaria.account.oidc.OpenIdConnectRemoteDataProvider
import evlaria.connection.CredentialChangeListener
import evlaria.connection.http.api.ApiManager
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.PhoneNumberValidator
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.BringgUser
import evlaria.models.User
import evlaria.providers.ConfigProvider
import evlaria.providers.DeviceCountryProvider
import evlaria.providers.LocalUserProvider
import evlaria.storage.db.encrypt.KeyStoreCipher
import evlaria.storage.kvs.KeyValueStorage
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The signed-in driver's account: runs every sign-in form through [LoginRequestExecutor] (or the
 * token and OIDC calls of [ApiManager]), keeps the session (user in [storage], token encrypted by
 * the key store) and tells the connections ([CredentialChangeListener]) and the
 * [loginStateListener] about sign-in and sign-out. The region lives in [environmentStore].
 */
internal class SdkUserAccount(
    private val context: Context,
    private val storage: KeyValueStorage,
    private val environmentStore: EnvironmentStore,
    private val endPointConfig: EndPointConfig,
    private val apiManager: ApiManager,
    private val postLoginOperations: PostLoginOperations,
    private val configProvider: ConfigProvider,
    private val deviceCountryProvider: DeviceCountryProvider,
    private val phoneNumberValidator: PhoneNumberValidator,
    private val loginStateListener: LoginStateListener,
    private val executors: SDKExecutors
) : UserAccount, LoginApi, LogoutApi, CredentialsProvider, LocalUserProvider, LoginStateProvider,
    EnvironmentRegionSetter, LoginAttemptListener {

    private val credentialListeners = CopyOnWriteArrayList<CredentialChangeListener>()
    /**
     * Filled only by addCredentialChangeListener, from credential listeners that also implement
     * RegionChangedListener, so such a listener sits in both lists and gets both kinds of calls.
     */
    private val regionListeners = CopyOnWriteArrayList<RegionChangedListener>()
    private val loginRequestExecutor = LoginRequestExecutor(apiManager, environmentStore, this, this, executors)
    private val loginTokenActionExecutor = LoginTokenActionExecutor(this, endPointConfig, apiManager, executors)

    /** Login requests sent and not answered yet: their 401s are wrong credentials, not a lost session. */
    private val loginsInFlight = AtomicInteger()

    /** Regions tried by the login attempt going on, so that switching regions ends. */
    private val triedRegions = mutableSetOf<String>()

    /**
     * Written on the main thread and, in refreshUser, on a network thread, and read from any
     * thread.
     */
    @Volatile
    private var user: User? = null

    @Volatile
    private var session: UserCredentials? = null

    /**
     * Starts false, so observers see signed out until startSession publishes true.
     */
    private val loggedIn = MutableLiveData(false)
    private val userData = MutableLiveData<BringgUser?>(null)

    val isLoggedInLiveData: LiveData<Boolean> get() = loggedIn
    val userLiveData: LiveData<BringgUser?> get() = userData

    /**
     * Nothing removes duplicates: a listener added twice is called twice for each change.
     */
    fun addCredentialChangeListener(listener: CredentialChangeListener) {
        credentialListeners.add(listener)
        if (listener is RegionChangedListener) regionListeners.add(listener)
    }

    /** Brings back the session stored by an earlier run, if any. */
    fun restoreSession() {
        // An empty stored string means no user was saved.
        val storedUser = storage.getString(KEY_USER).takeIf { it.isNotEmpty() }?.let { Gson().fromJson(it, User::class.java) }
        // Any failure to read or decrypt the stored token counts as no stored session rather than
        // crashing the restore.
        val storedSession = try {
            UserCredentials.load(storage, KeyStoreCipher(context))
        } catch (e: Exception) {
            BringgLog.nonFatal(TAG, "can't read the stored session", e)
            null
        }
        // With only half a session stored, nothing is restored, but the region listeners still
        // learn the current region.
        if (storedUser == null || storedSession == null) {
            regionListeners.forEach { it.onRegionChanged(environmentStore.region) }
            return
        }
        BringgLog.info(TAG, "restoring session of user ${storedUser.id}, region=${environmentStore.region}")
        // notify is true here because no loginWithResponse ran, so the credential listeners have
        // not yet been given this token.
        startSession(environmentStore.region, storedUser, storedSession, true)
    }

    //region LoginApi

    override fun loginWithEmail(email: String, password: String, callback: LoginCallback) =
        loginByEmail(email, password, null, callback)

    /**
     * When the merchant has an OIDC config, the email and password are not used at all.
     */
    override fun loginWithEmailAndMerchant(email: String, password: String, merchant: LoginMerchant, callback: LoginCallback) {
        if (merchant.oidcConfig != null) loginWithSso(merchant, callback) else loginByEmail(email, password, merchant, callback)
    }

    override fun loginWithPhone(phone: String, verificationCode: String, callback: LoginCallback) =
        loginByPhone(phone, verificationCode, null, callback)

    override fun loginWithPhoneAndMerchant(phone: String, verificationCode: String, merchant: LoginMerchant, callback: LoginCallback) {
        if (merchant.oidcConfig != null) loginWithSso(merchant, callback) else loginByPhone(phone, verificationCode, merchant, callback)
    }

    /**
     * An empty region fails before the region or any request is touched.
     */
    override fun loginWithQRCode(region: String, token: String, secret: String, callback: LoginCallback) {
        if (region.isEmpty()) {
            callback.onLoginFailed(LoginError.INVALID_REGION)
            return
        }
        // Set before the request, so environmentStore.region already holds it when resultCallback
        // passes that region on to loginWithResponse.
        setRegion(region)
        loginRequestExecutor.loginWithTokenAndSecret(token, secret, resultCallback(callback))
    }

    override fun loginWithOIDCToken(region: String, token: String, callback: LoginCallback) {
        if (region.isEmpty()) {
            callback.onLoginFailed(LoginError.INVALID_REGION)
            return
        }
        setRegion(region)
        BringgLog.info(LogTag.LOGIN, "starting login by OIDC token, region=$region")
        // Created before the network task is queued, so the login counts as in flight from this
        // point.
        val resultCallback = resultCallback(callback)
        // The API call blocks the network thread, and the result is handed back on the main
        // thread.
        executors.network().execute {
            val result = apiManager.loginWithOIDCToken(token)
            executors.mainThread().execute { resultCallback.onLoginResult(result) }
        }
    }

    override fun requestConfirmation(phone: String, callbackPhoneVerificationCode: ResultCallback<PhoneVerificationCodeRequest>) {
        if (!phoneNumberValidator.isValidPhoneNumber(phone)) {
            callbackPhoneVerificationCode.onResult(PhoneVerificationCodeRequest(PhoneVerificationCodeRequest.Error.INVALID_PHONE_NUMBER))
            return
        }
        // Unlike the login paths, the result callback here runs on the network thread, not the
        // main thread.
        executors.network().execute {
            val sent = apiManager.requestPhoneVerificationCode(phone)
            callbackPhoneVerificationCode.onResult(
                PhoneVerificationCodeRequest(if (sent) null else PhoneVerificationCodeRequest.Error.NETWORK_ERROR))
        }
    }

    override fun forgotPassword(email: String, requestCallback: ResultCallback<ResetPasswordRequestCallback>) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            requestCallback.onResult(ResetPasswordRequestCallback(ResetPasswordRequestCallback.Error.INVALID_EMAIL))
            return
        }
        executors.network().execute {
            val sent = apiManager.requestResendPassword(email)
            requestCallback.onResult(ResetPasswordRequestCallback(if (sent) null else ResetPasswordRequestCallback.Error.NETWORK_ERROR))
        }
    }

    override fun refreshTokens(region: String, token: String, secret: String, callback: ResultCallback<TokensRefreshStage>) =
        loginTokenActionExecutor.refreshTokens(region, token, secret, callback)

    /** Fetches the signed-in user again and publishes it. */
    override fun refreshUser() {
        if (user == null) return
        executors.network().execute {
            // A failed fetch (null) leaves the current user as it is.
            val fetched = apiManager.getUser() ?: return@execute
            // Drops the result if the user changed while the fetch ran: if user 7 signs out
            // meanwhile, user is null, null != 7, and nothing is saved or published.
            if (user?.id == fetched.id) {
                user = fetched
                saveUser(fetched)
                userData.publish(fetched)
            }
        }
    }

    private fun loginByEmail(email: String, password: String, merchant: LoginMerchant?, callback: LoginCallback) {
        loginRequestExecutor.loginWithEmail(email, password, merchant, object : LoginResponseFetcher {
            override fun login(credentials: String, validation: String, merchantUuid: String?) =
                apiManager.loginWithEmail(credentials, validation, merchantUuid)
        }, resultCallback(callback))
    }

    private fun loginByPhone(phone: String, code: String, merchant: LoginMerchant?, callback: LoginCallback) {
        // Worked out once and passed both to the executor and to the request the fetcher makes.
        val countryCode = deviceCountryProvider.getCountryCode(phone)
        loginRequestExecutor.loginWithPhone(phone, code, merchant, countryCode, object : LoginResponseFetcher {
            override fun login(credentials: String, validation: String, merchantUuid: String?) =
                apiManager.loginWithPhone(credentials, validation, merchantUuid, countryCode)
        }, resultCallback(callback))
    }

    /**
     * A merchant that signs in through OpenID Connect: its login config is discovered from the
     * server (the one in the merchant list when discovery gives none), and the host is told to
     * sign in there.
     */
    private fun loginWithSso(merchant: LoginMerchant, callback: LoginCallback) {
        // Set before discovery, so the endPointConfig handed to the discovery provider resolves
        // this merchant's region.
        setRegion(merchant.region)
        executors.network().execute {
            // The !! holds because both callers come here only when merchant.oidcConfig is not
            // null.
            val config = OpenIdConnectRemoteDataProvider(context, endPointConfig)
                .getOpenIdConnectLoginConfig(merchant.uuid, context.packageName) ?: merchant.oidcConfig!!
            executors.mainThread().execute { callback.onShouldLoginWithSSO(config) }
        }
    }

    /**
     * A user starts the session; errors fail; a merchant list or SSO goes back to the host. Made
     * when a login request starts: until its result, the login counts as in flight.
     */
    private fun resultCallback(callback: LoginCallback): LoginResultCallback = object : LoginResultCallback {
        // Incremented when the callback object is built, so a 401 arriving meanwhile is not taken
        // as a lost session.
        init {
            loginsInFlight.incrementAndGet()
        }

        override fun onLoginResult(result: LoginResponse) {
            // Decremented for every result, whichever branch follows, so each login adds exactly
            // one and removes one.
            loginsInFlight.decrementAndGet()
            when {
                // Reads the region now, which may be a different one than at the start if
                // switchToNextRegion moved the login to another region.
                result.success -> loginWithResponse(environmentStore.region, result, callback)
                result.error != null -> callback.onLoginFailed(result.error)
                else -> loginRequestExecutor.dispatchResult(result, callback)
            }
        }
    }

    //endregion

    //region UserAccount

    override fun currentUser(): User? = user

    override fun currentSession(): UserCredentials? = session

    override fun updateRegion(region: String) = setRegion(region)

    /**
     * Read before clearing: the credential listeners and LiveData are told in every case, but
     * loginStateListener only when a user or session existed, so a second clear does not report a
     * second logout.
     */
    override fun clearCurrentUser() {
        val wasLoggedIn = user != null || session != null
        user = null
        session = null
        storage.remove(KEY_USER)
        UserCredentials.clear(storage)
        credentialListeners.forEach { it.onCredentialsCleared() }
        loggedIn.publish(false)
        userData.publish(null)
        if (wasLoggedIn) loginStateListener.onLoggedOut()
    }

    override fun loginWithResponse(region: String, loginResponse: LoginResponse, callback: LoginCallback) {
        val response = loginResponse.user
        val newUser = response?.user
        val token = response?.token
        val config = response?.config
        // All three parts are required; a missing one fails with the response's own error, or
        // INVALID_RESPONSE if it has none.
        if (newUser == null || token.isNullOrEmpty() || config == null) {
            BringgLog.error(LogTag.LOGIN, "login response without user, token or configuration, response=$loginResponse")
            callback.onLoginFailed(loginResponse.error ?: LoginError.INVALID_RESPONSE)
            return
        }
        // Calls setRegion only on a change, to avoid a redundant region notification.
        if (region != environmentStore.region) setRegion(region)
        // Only the token is known at login; the other two fields stay null.
        val credentials = UserCredentials(token, null, null)
        // An encryption failure does not fail the login: the token then lives only in memory and
        // is lost when the process ends.
        try {
            credentials.save(storage, KeyStoreCipher(context))
        } catch (e: KeyStoreCipher.KeyStoreEncryptDecryptException) {
            BringgLog.nonFatal(TAG, "can't store the session, it lasts until the app ends", e)
        }
        saveUser(newUser)
        // the connections get the token before the configuration work below calls the server
        credentialListeners.forEach { it.onCredentialsUpdated(region, newUser, token, newUser.email) }
        // Until this succeeds, user and session are not set, so isLoggedIn and the LiveData do not
        // yet show the new user.
        postLoginOperations.perform(object : LoginCallback {
            override fun onLoginSuccess() {
                // notify is false because the credential listeners were already given the token
                // before postLoginOperations ran.
                startSession(region, newUser, credentials, false)
                // The session starts before loginStateListener and the host are told, so both can
                // already read isLoggedIn as true.
                loginStateListener.onUserLoggedIn(region, newUser, configProvider.configuration)
                callback.onLoginSuccess()
            }

            override fun onLoginFailed(loginError: LoginError) {
                // Undoes the stored user and token saved above and tells the credential listeners
                // the credentials are gone.
                clearCurrentUser()
                callback.onLoginFailed(loginError)
            }

            override fun onLoginMultipleResults(merchants: List<LoginMerchant>) = callback.onLoginMultipleResults(merchants)

            override fun onShouldLoginWithSSO(config: evlaria.account.oidc.OpenIdConnectLoginConfig) =
                callback.onShouldLoginWithSSO(config)
        }, config)
    }

    private fun startSession(region: String, newUser: User, credentials: UserCredentials, notify: Boolean) {
        user = newUser
        session = credentials
        if (notify) credentialListeners.forEach { it.onCredentialsUpdated(region, newUser, credentials.token, newUser.email) }
        loggedIn.publish(true)
        userData.publish(newUser)
    }

    /** At once on the main thread, so that the state reads right after the call that changed it. */
    private fun <T> MutableLiveData<T>.publish(value: T) =
        if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)

    /**
     * Stored as Gson JSON under KEY_USER, which restoreSession reads back.
     */
    private fun saveUser(newUser: User) = storage.save(KEY_USER, Gson().toJson(newUser))

    //endregion

    /** Tells the server, then forgets the session whatever the server answered. */
    override fun logout() {
        // Without a session nothing is sent to the server, but local state is still cleared.
        if (session == null) {
            clearCurrentUser()
            return
        }
        BringgLog.info(LogTag.LOGIN, "logging out user ${user?.id}")
        executors.network().execute {
            apiManager.logout(object : ResponseCallback {
                override fun onSuccess(response: JSONObject) = Unit

                override fun onError(statusCode: Int, responseCode: Int, message: String) {
                    BringgLog.error(LogTag.LOGIN, "logout request failed, statusCode=$statusCode, message=$message")
                }
            })
            // Posted once apiManager.logout returns, whatever the callback reported, so a failed
            // request still signs the user out locally.
            executors.mainThread().execute { clearCurrentUser() }
        }
    }

    /** The server told that the session's token is no longer valid. */
    fun onAuthenticationError() {
        // Ignored when signed out, or when a login is in flight, where a rejected token means
        // wrong credentials.
        if (session == null || loginsInFlight.get() > 0) return
        BringgLog.error(LogTag.LOGIN, "session token rejected by the server, signing out")
        // Called while the session still exists; clearCurrentUser then also calls onLoggedOut,
        // because wasLoggedIn is true.
        loginStateListener.onAuthenticationError()
        clearCurrentUser()
    }

    //region providers

    override fun getUserCredentials(): UserCredentials? = session

    override fun getCurrentUser(): User? = user

    /**
     * Both must be set; a restored or logged-in session always sets them together in startSession.
     */
    override fun isLoggedIn(): Boolean = session != null && user != null

    override val credentials: String? get() = user?.email

    /**
     * 0 stands for no signed-in user.
     */
    override val userId: Long get() = user?.id ?: 0

    override fun getAuthenticationToken(): String? = session?.token

    //endregion

    //region regions

    override fun setRegion(region: String) {
        environmentStore.region = region
        // Every region set, including an explicit choice, counts as tried until
        // onLoginAttemptDone.
        triedRegions.add(region)
        regionListeners.forEach { it.onRegionChanged(region) }
    }

    /** The next known region of the environment that this login did not try yet. */
    override fun switchToNextRegion(): String? {
        // A server named in the SDK settings serves every region, so there is nothing to switch
        // to.
        if (endPointConfig.isLocal(environmentStore.region)) return null
        // Picks the first region in config order that is not yet tried: with regions [us, eu, ap]
        // and us tried it returns eu, then ap, then null.
        triedRegions.add(environmentStore.region)
        val next = environmentStore.getEnvironmentConfig(environmentStore.environment)
            ?.getServerConfigurations()?.map { it.region }?.firstOrNull { it !in triedRegions } ?: return null
        BringgLog.info(LogTag.LOGIN, "switching login region from ${environmentStore.region} to $next")
        setRegion(next)
        return next
    }

    /**
     * Resets the tried set, so the next login may go through every region again.
     */
    override fun onLoginAttemptDone() = triedRegions.clear()

    //endregion

    private companion object {
        const val TAG = "SdkUserAccount"
        // Storage key of the Gson JSON of the signed-in user; the token is stored separately by
        // UserCredentials.
        const val KEY_USER = "signed_in_user"
    }
}
