package evlaria

import android.app.Notification
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import evlaria.content.ResultCallback
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.DriverLoginResult
import evlaria.providers.NotificationProvider
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import java.net.URL

/**
 * The host app's part under Robolectric, for every job test and the example: the stand-in server
 * named in the manifest meta-data, the host's notifications, DriverSdkProvider.init, and the
 * device's own http handler (Android's HttpURLConnection accepts PATCH, the JVM's does not).
 */
object SdkHost {

    /** One server for the SDK's one start: DriverSdkProvider keeps its client for the process. */
    val server: ApiServer by lazy {
        AndroidKeyStoreProvider.install()
        ApiServer().start()
    }

    private val httpHandler by lazy {
        URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null }
    }

    /** Runs the main looper until [done] holds, while the SDK's network threads work. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The live data's value once it has one, observed as a host would (a mediator's sources only feed it then). */
    fun <T : Any> valueOf(data: LiveData<out T?>): T {
        val observer = Observer<T?> {}
        data.observeForever(observer)
        idleUntil { data.value != null }
        data.removeObserver(observer)
        return data.value!!
    }

    fun <T> call(block: (ResultCallback<T>) -> Unit): T {
        val result = arrayOfNulls<Any>(1)
        block(ResultCallback { result[0] = it })
        idleUntil { result[0] != null }
        @Suppress("UNCHECKED_CAST")
        return result[0] as T
    }

    /**
     * The application that the SDK was started with: DriverSdkProvider keeps its first context for
     * the process, so its system services (location, started services, receivers) are those of this one.
     */
    lateinit var app: android.app.Application
        private set

    /** The host app's part: its servers in the manifest meta-data, its notifications, init. */
    fun startSdk(): DriverSdk {
        httpHandler
        server.reset()
        val app = RuntimeEnvironment.getApplication()
        if (!this::app.isInitialized) this.app = app
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        packageInfo.versionName = "1.0"
        packageInfo.applicationInfo!!.metaData = Bundle().apply {
            putString(BringgSDKClient.META_API_URL, server.url)
            putString(BringgSDKClient.META_REALTIME_URL, server.url)
        }
        val notification = Notification()
        DriverSdkProvider.init(app, object : NotificationProvider {
            override val shiftNotification = notification
            override val backgroundLongProcessNotification = notification
        })
        return DriverSdkProvider.driverSdk()
    }

    /** The host app's part after asking the driver: the location permissions, in the foreground and background. */
    fun grantLocationPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /** The host's part for the customer-as-driver client: the same, then its start. */
    fun startCustomerClient(): BringgSdkActiveCustomerClient {
        startSdk()
        val notification = Notification()
        ActiveCustomerSdkProvider.init(RuntimeEnvironment.getApplication(), object : NotificationProvider {
            override val shiftNotification = notification
            override val backgroundLongProcessNotification = notification
        })
        return ActiveCustomerSdkProvider.activeCustomerClient()
    }

    /** Signs the driver in by email, as the sign-in jobs do. */
    fun signIn(sdk: DriverSdk, email: String, password: String) {
        assertEquals(DriverLoginResult.Success, call<DriverLoginResult> { sdk.authentication.loginWithEmail(email, password, it) })
        idleUntil { sdk.data.user.value != null }
    }

    /** Ends a shift that is on and signs out, so that each test starts from a signed-out, quiet SDK. */
    fun signOut(sdk: DriverSdk) {
        if (sdk.isOnShift()) call { sdk.shift.endShift(it) }
        if (sdk.isLoggedIn()) {
            sdk.authentication.logout()
            idleUntil { !sdk.isLoggedIn() }
        }
        // what the SDK still sends goes out now: a late 401 would sign the next test's driver out
        var requests = -1
        idleUntil { (server.requestCount == requests).also { requests = server.requestCount; Thread.sleep(200) } }
    }
}
