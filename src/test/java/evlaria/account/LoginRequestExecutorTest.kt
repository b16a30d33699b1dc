/*
 * Tests how LoginRequestExecutor retries an email login across regions. The test's own
 * RegionProvider and EnvironmentRegionSetter read and write the region field and pop the next
 * region from regionsLeft. The fetcher answers from a queue of errors, so each attempt's outcome
 * is set in advance. Every executor task runs on the calling thread, so each login finishes,
 * records its attempts and delivers its single result before login returns.
 */
package evlaria.account

import com.google.gson.Gson
import evlaria.ApiConfigProvider
import evlaria.ErrorCallback
import evlaria.SDKExecutors
import evlaria.connection.http.api.ApiManager
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.controllers.LastLocationProvider
import evlaria.location.locationreport.LocationReportInfo
import evlaria.providers.RegionProvider
import evlaria.storage.kvs.BringgKeyValueStorage
import evlaria.util.DeviceIdGenerator
import evlaria.util.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class LoginRequestExecutorTest {

    /** An interface whose methods are never called here. */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> throw AssertionError("unexpected $m") } as T

    private val context = RuntimeEnvironment.getApplication()
    /**
     * ApiManager is built from proxies that throw on any call, so any use of those collaborators
     * fails the test.
     */
    private val apiManager = ApiManager(context, Gson(), SDKExecutors(), unused<HttpConnectionManager>(),
        unused<LastLocationProvider>(), unused<LocationReportInfo>(), unused<ApiConfigProvider>(),
        unused<ErrorCallback>(), DeviceIdGenerator(BringgKeyValueStorage(context)))

    /**
     * The current region; it starts as us and is changed only by the setter below.
     */
    private var region = "us"
    private val regionsLeft = ArrayDeque(listOf("eu", "au"))
    private val attempts = mutableListOf<String>()
    private var attemptsDone = 0
    private val results = mutableListOf<LoginResponse>()

    private val executor = LoginRequestExecutor(apiManager,
        object : RegionProvider { override val region get() = this@LoginRequestExecutorTest.region },
        object : EnvironmentRegionSetter {
            override fun setRegion(region: String) { this@LoginRequestExecutorTest.region = region }
            // Sets and returns the next region, or returns null once regionsLeft is empty.
            override fun switchToNextRegion() = regionsLeft.removeFirstOrNull()?.also { region = it }
        },
        object : LoginAttemptListener { override fun onLoginAttemptDone() { attemptsDone++ } },
        Executor { it.run() }.let { Executors(it, it, it, it) })

    /** Logs in with a fetcher that answers the given errors in turn, recording region and merchant. */
    private fun login(merchant: LoginMerchant?, vararg errors: LoginError): LoginResponse {
        // Each fetch takes the next error in turn; running out throws, so an extra attempt fails
        // the test.
        val answers = ArrayDeque(errors.toList())
        executor.loginWithEmail("a@b.c", "secret", merchant, object : LoginResponseFetcher {
            override fun login(credentials: String, validation: String, merchantUuid: String?): LoginResponse {
                attempts.add("$region/$merchantUuid")
                return LoginResponse(error = answers.removeFirst())
            }
        }, object : LoginResultCallback {
            override fun onLoginResult(result: LoginResponse) { results.add(result) }
        })
        // single fails unless exactly one result was delivered, and clearing the list lets the
        // next login be checked alone.
        return results.single().also { results.clear() }
    }

    @Test
    fun failedLoginMovesToNextRegionOnlyOnUnknownOrConnectivity() {
        // connectivity and unknown errors move on until no region is left; the last error is given
        val result = login(null, LoginError.CONNECTIVITY, LoginError.UNKNOWN, LoginError.CONNECTIVITY)
        // Three attempts, in us, then eu, then au; with no region left, the last error,
        // CONNECTIVITY, is returned and the attempt listener fires once.
        assertEquals(LoginError.CONNECTIVITY, result.error)
        assertEquals(listOf("us/null", "eu/null", "au/null"), attempts)
        assertEquals(1, attemptsDone)

        // a merchant's region is set first; a server error ends the search in the region it came from
        regionsLeft.addAll(listOf("eu", "au"))
        attempts.clear()
        val merchant = LoginMerchant(1, "m-1", "Shop", "ca", null)
        // The merchant's region, ca, is set before the first try; UNKNOWN moves the login to eu,
        // where INVALID_CREDENTIALS ends it.
        assertEquals(LoginError.INVALID_CREDENTIALS, login(merchant, LoginError.UNKNOWN, LoginError.INVALID_CREDENTIALS).error)
        assertEquals(listOf("ca/m-1", "eu/m-1"), attempts)
        // TIMEOUT is not retried: there is one more attempt in ca, and au stays unused.
        assertEquals(LoginError.TIMEOUT, login(merchant, LoginError.TIMEOUT).error)
        assertEquals(listOf("ca/m-1", "eu/m-1", "ca/m-1"), attempts)
        assertEquals(listOf("au"), regionsLeft.toList())
    }
}
