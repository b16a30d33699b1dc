package example

import android.app.Notification
import android.os.Bundle
import android.os.Looper
import evlaria.BringgSDKClient
import evlaria.DriverSdkProvider
import evlaria.content.ResultCallback
import evlaria.providers.NotificationProvider
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApiServer

/**
 * The host app's part, run on Robolectric against the stand-in server (README):
 * mvn -B test -Dtest=SignInExample -Dsurefire.failIfNoSpecifiedTests=false -Demail=... -Dpassword=...
 */
@RunWith(RobolectricTestRunner::class)
class SignInExample {

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val server = ApiServer().start()
        val app = RuntimeEnvironment.getApplication()
        // what the host app's manifest says: <meta-data android:name="evlaria.sdk.API_URL" .../>
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString(BringgSDKClient.META_API_URL, server.url)
                putString(BringgSDKClient.META_REALTIME_URL, server.url)
            }

        val notification = Notification()
        DriverSdkProvider.init(app, object : NotificationProvider {
            override val shiftNotification = notification
            override val backgroundLongProcessNotification = notification
        })
        val sdk = DriverSdkProvider.driverSdk()

        var done = false
        sdk.authentication.loginWithEmail(System.getProperty("email"), System.getProperty("password"), ResultCallback {
            println("login: $it")
            done = true
        })
        waitFor { done && (sdk.data.user.value != null || !sdk.isLoggedIn()) }
        println("user: ${sdk.data.user.value}")
        println("logged in: ${sdk.isLoggedIn()}")

        sdk.authentication.logout()
        waitFor { !sdk.isLoggedIn() }
        println("logged in after logout: ${sdk.isLoggedIn()}")
        server.shutdown()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
