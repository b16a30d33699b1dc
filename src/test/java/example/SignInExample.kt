package example

import evlaria.SdkHost
import evlaria.content.ResultCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host app's part (SdkHost: the stand-in server in the manifest meta-data, a
 * NotificationProvider, DriverSdkProvider.init), run on Robolectric (README):
 * mvn -B test -Dtest=SignInExample -Dsurefire.failIfNoSpecifiedTests=false -Demail=... -Dpassword=...
 */
@RunWith(RobolectricTestRunner::class)
class SignInExample {

    @Test
    fun run() {
        val sdk = SdkHost.startSdk()

        var done = false
        sdk.authentication.loginWithEmail(System.getProperty("email"), System.getProperty("password"), ResultCallback {
            println("login: $it")
            done = true
        })
        SdkHost.idleUntil { done && (sdk.data.user.value != null || !sdk.isLoggedIn()) }
        println("user: ${sdk.data.user.value}")
        println("logged in: ${sdk.isLoggedIn()}")

        sdk.authentication.logout()
        SdkHost.idleUntil { !sdk.isLoggedIn() }
        println("logged in after logout: ${sdk.isLoggedIn()}")
        SdkHost.server.shutdown()
    }
}
