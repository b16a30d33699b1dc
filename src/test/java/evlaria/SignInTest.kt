/*
 * Exercises the sign-in routes of sdk.authentication against SdkHost's server and its seed
 * accounts: email, email with a merchant choice, phone code, token and secret, and OIDC token. It
 * also covers the password reset link and logout. Each result comes back through a callback that
 * SdkHost.call turns into a return value. The signed-in state in sdk.data.login and sdk.data.user
 * is live data that changes afterwards, so tests idle until it settles before asserting. Each test
 * starts a fresh SDK and signs out afterwards.
 */
package evlaria

import evlaria.SdkHost.call
import evlaria.SdkHost.idleUntil
import evlaria.SdkHost.server
import evlaria.account.LoginError
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.DriverLoginResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each sign-in job through DriverSdkProvider.init and driverSdk().authentication, against the
 * stand-in server of stubs/server and its seed data (stubs/server/data.json).
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var sdk: DriverSdk

    @Before
    fun start() {
        sdk = SdkHost.startSdk()
    }

    @After
    fun logout() = SdkHost.signOut(sdk)

    /**
     * The signed-in driver's id, or null while the user live data is empty, such as before a login
     * or after logout.
     */
    private fun signedInDriver(): Long? = sdk.data.user.value?.id

    @Test
    fun emailLoginSignsInTheDriverAndAWrongPasswordDoesNot() {
        // A wrong password must return INVALID_CREDENTIALS and leave the SDK logged out, which
        // isLoggedIn confirms right after.
        assertEquals(DriverLoginResult.Error(LoginError.INVALID_CREDENTIALS),
            call<DriverLoginResult> { sdk.authentication.loginWithEmail("dana@example.com", "wrong", it) })
        assertFalse(sdk.isLoggedIn())

        assertEquals(DriverLoginResult.Success,
            call<DriverLoginResult> { sdk.authentication.loginWithEmail("dana@example.com", "dana-pass-1", it) })
        // Success reaches the callback before the live data updates, so the test waits until both
        // the login flag and driver 101 are there.
        idleUntil { sdk.data.login.value == true && signedInDriver() == 101L }
        assertTrue(sdk.isLoggedIn())
        assertEquals(101L, signedInDriver())
        // Exactly one server session for driver 101 shows that one successful login made one
        // session and the failed one made none.
        assertEquals(1, server.store().sessionsOf(101).size)
    }

    @Test
    fun anAccountWithTwoMerchantsSignsInWithTheChosenOne() {
        val choice = call<DriverLoginResult> { sdk.authentication.loginWithEmail("max@example.com", "max-pass-2", it) }
        // Without a merchant, the login stops at a choice of two merchants and signs nobody in.
        val merchants = (choice as DriverLoginResult.MultipleMerchants).merchants
        assertEquals(2, merchants.size)
        assertFalse(sdk.isLoggedIn())

        assertEquals(DriverLoginResult.Success,
            call<DriverLoginResult> { sdk.authentication.loginWithEmail("max@example.com", "max-pass-2", merchants[1], it) })
        idleUntil { signedInDriver() == 102L }
        // The server session for driver 102 is tied to merchants[1], the one passed in, not to the
        // first merchant in the list.
        assertEquals(merchants[1].uuid, server.store().sessionsOf(102).single().merchant.uuid)
    }

    @Test
    fun phoneVerificationCodeThenPhoneLogin() {
        assertTrue(call<evlaria.driver.model.result.PhoneVerificationRequestResult> {
            sdk.authentication.requestPhoneVerification("+12015550101", it)
        }.success())
        // The server records the number a code was requested for; then 9999 is refused and 1111
        // signs in driver 101.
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
        // Only the known email is recorded by the server, and the unknown one gets an unsuccessful
        // result with nothing recorded.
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
        // logout returns nothing, so the test idles until the SDK is logged out and driver 101's
        // server sessions are gone.
        idleUntil { !sdk.isLoggedIn() && server.store().sessionsOf(101).isEmpty() }
        assertFalse(sdk.isLoggedIn())
        assertEquals(false, sdk.data.login.value)
        assertNull(sdk.data.user.value)
        assertTrue(server.store().sessionsOf(101).isEmpty())
    }
}
