package evlaria

import android.app.Notification
import android.os.Bundle
import android.os.Looper
import evlaria.account.LoginError
import evlaria.content.ResultCallback
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.DriverLoginResult
import evlaria.providers.NotificationProvider
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApiServer

/**
 * Each sign-in job through DriverSdkProvider.init and driverSdk().authentication, against the
 * stand-in server of stubs/server and its seed data (stubs/server/data.json).
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    companion object {
        /** One server for the SDK's one start: DriverSdkProvider keeps its client for the process. */
        val server: ApiServer by lazy {
            AndroidKeyStoreProvider.install()
            ApiServer().start()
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

        fun <T> call(block: (ResultCallback<T>) -> Unit): T {
            val result = arrayOfNulls<Any>(1)
            block(ResultCallback { result[0] = it })
            idleUntil { result[0] != null }
            @Suppress("UNCHECKED_CAST")
            return result[0] as T
        }

        /** The host app's part: its servers in the manifest meta-data, its notifications, init. */
        fun startSdk(): DriverSdk {
            val app = RuntimeEnvironment.getApplication()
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
            return DriverSdkProvider.driverSdk()
        }
    }

    private lateinit var sdk: DriverSdk

    @Before
    fun start() {
        sdk = startSdk()
    }

    @After
    fun logout() {
        if (sdk.isLoggedIn()) {
            sdk.authentication.logout()
            idleUntil { !sdk.isLoggedIn() }
        }
    }

    private fun signedInDriver(): Long? = sdk.data.user.value?.id

    @Test
    fun emailLoginSignsInTheDriverAndAWrongPasswordDoesNot() {
        assertEquals(DriverLoginResult.Error(LoginError.INVALID_CREDENTIALS),
            call<DriverLoginResult> { sdk.authentication.loginWithEmail("dana@example.com", "wrong", it) })
        assertFalse(sdk.isLoggedIn())

        assertEquals(DriverLoginResult.Success,
            call<DriverLoginResult> { sdk.authentication.loginWithEmail("dana@example.com", "dana-pass-1", it) })
        idleUntil { sdk.data.login.value == true && signedInDriver() == 101L }
        assertTrue(sdk.isLoggedIn())
        assertEquals(101L, signedInDriver())
        assertEquals(1, server.store().sessionsOf(101).size)
    }

    @Test
    fun anAccountWithTwoMerchantsSignsInWithTheChosenOne() {
        val choice = call<DriverLoginResult> { sdk.authentication.loginWithEmail("max@example.com", "max-pass-2", it) }
        val merchants = (choice as DriverLoginResult.MultipleMerchants).merchants
        assertEquals(2, merchants.size)
        assertFalse(sdk.isLoggedIn())

        assertEquals(DriverLoginResult.Success,
            call<DriverLoginResult> { sdk.authentication.loginWithEmail("max@example.com", "max-pass-2", merchants[1], it) })
        idleUntil { signedInDriver() == 102L }
        assertEquals(merchants[1].uuid, server.store().sessionsOf(102).single().merchant.uuid)
    }

    @Test
    fun phoneVerificationCodeThenPhoneLogin() {
        assertTrue(call<evlaria.driver.model.result.PhoneVerificationRequestResult> {
            sdk.authentication.requestPhoneVerification("+12015550101", it)
        }.success())
        assertEquals("+12015550101", server.store().verificationRequests().last())

        assertEquals(DriverLoginResult.Error(LoginError.INVALID_CREDENTIALS),
            call<DriverLoginResult> { sdk.authentication.loginWithPhone("+12015550101", "9999", it) })
        assertEquals(DriverLoginResult.Success,
            call<DriverLoginResult> { sdk.authentication.loginWithPhone("+12015550101", "1111", it) })
        idleUntil { signedInDriver() == 101L }
        assertEquals(101L, signedInDriver())
    }

    @Test
    fun tokenAndSecretLoginForARegion() {
        assertEquals(DriverLoginResult.Success,
            call<DriverLoginResult> { sdk.authentication.loginWithTokenAndSecret("us-east-1", "dana-qr-token", "dana-qr-secret", it) })
        idleUntil { signedInDriver() == 101L }
        assertEquals(101L, signedInDriver())
    }

    @Test
    fun oidcTokenLogin() {
        assertEquals(DriverLoginResult.Success,
            call<DriverLoginResult> { sdk.authentication.loginWithOIDCToken("us-east-1", "sol-oidc-token", it) })
        idleUntil { signedInDriver() == 103L }
        assertEquals(103L, signedInDriver())
    }

    @Test
    fun resetPasswordLinkIsSentOnlyToAKnownEmail() {
        assertTrue(call<evlaria.driver.model.result.ResetPasswordRequestResult> {
            sdk.authentication.requestResetPasswordLink("dana@example.com", it)
        }.success())
        assertEquals(listOf("dana@example.com"), server.store().passwordResetRequests())
        assertFalse(call<evlaria.driver.model.result.ResetPasswordRequestResult> {
            sdk.authentication.requestResetPasswordLink("nobody@example.com", it)
        }.success())
    }

    @Test
    fun logoutEndsTheSessionAndClearsTheUser() {
        call<DriverLoginResult> { sdk.authentication.loginWithEmail("dana@example.com", "dana-pass-1", it) }
        idleUntil { signedInDriver() == 101L }

        sdk.authentication.logout()
        idleUntil { !sdk.isLoggedIn() && server.store().sessionsOf(101).isEmpty() }
        assertFalse(sdk.isLoggedIn())
        assertEquals(false, sdk.data.login.value)
        assertNull(sdk.data.user.value)
        assertTrue(server.store().sessionsOf(101).isEmpty())
    }
}
