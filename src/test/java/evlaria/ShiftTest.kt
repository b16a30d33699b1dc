/*
 * Drives a signed-in SDK through a shift against SdkHost's server, with a fresh SDK from startSdk
 * before each test and a sign-out after it, so no login carries over between tests. The first test
 * checks several steps in order: ending before a start is refused, and a start opens driver 101's
 * shift record on the server. The start also asks the system to run ShiftService in the
 * foreground, and a second start is refused. Ending the shift closes the record and stops the
 * service. The second test checks that a start is refused while the server's shift for driver 102
 * is held by another device.
 */
package evlaria

import android.app.Notification
import evlaria.SdkHost.call
import evlaria.SdkHost.server
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.DriverLoginResult
import evlaria.driver.model.result.ShiftEndResult
import evlaria.driver.model.result.ShiftStartResult
import evlaria.services.ShiftService
import evlaria.shift.StartShiftCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starting and ending a shift through DriverSdkProvider.init and driverSdk().shift. */
@RunWith(RobolectricTestRunner::class)
class ShiftTest {
    private lateinit var sdk: DriverSdk

    @Before
    fun start() {
        sdk = SdkHost.startSdk()
    }

    @After
    fun stop() = SdkHost.signOut(sdk)

    @Test
    fun aShiftStartsWithItsForegroundServiceAndEnds() {
        SdkHost.signIn(sdk, "dana@example.com", "dana-pass-1")
        // Ending before any start must fail with NOT_ON_SHIFT, so the later Success shows that the
        // start itself changed the state.
        assertEquals(ShiftEndResult.Error(ShiftEndResult.ErrorCode.NOT_ON_SHIFT), call<ShiftEndResult> { sdk.shift.endShift(it) })

        assertEquals(ShiftStartResult.Success, call<ShiftStartResult> { sdk.shift.startShift(it) })
        // The online flag is live data updated after the start's callback, so the test idles until
        // it flips before checking the shift state.
        SdkHost.idleUntil { sdk.data.online.value == true }
        assertTrue(sdk.isOnShift())
        assertTrue(server.store().shiftOf(101).isOpen)
        // the system starts the shift service, in the foreground with the host's notification
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ShiftService::class.java.name, intent.component!!.className)
        // Robolectric only records a started service without creating it, so building it from the
        // same intent and running startCommand is what lets it call startForeground.
        val service = Robolectric.buildService(ShiftService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        // assertSame requires the service to post the very Notification object carried in the
        // intent extra, not an equal copy.
        assertSame(intent.getParcelableExtra<Notification>(ShiftService.EXTRA_PARAM_NOTIFICATION), notification)
        // A second start while on shift must be refused rather than opening another shift.
        assertEquals(ShiftStartResult.Error(ShiftStartResult.ErrorCode.ALREADY_ON_SHIFT), call<ShiftStartResult> { sdk.shift.startShift(it) })

        assertEquals(ShiftEndResult.Success, call<ShiftEndResult> { sdk.shift.endShift(it) })
        assertFalse(sdk.isOnShift())
        assertEquals(false, sdk.data.online.value)
        assertFalse(server.store().shiftOf(101).isOpen)
        // nextStoppedService confirms that ending the shift asked the system to stop ShiftService.
        assertEquals(ShiftService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
    }

    @Test
    fun aShiftOpenOnAnotherDeviceRefusesTheStart() {
        // This account has two merchants, so the first login only returns the choice, and the
        // second login, with the first merchant, completes it.
        val choice = call<DriverLoginResult> { sdk.authentication.loginWithEmail("max@example.com", "max-pass-2", it) }
        val merchant = (choice as DriverLoginResult.MultipleMerchants).merchants[0]
        call<DriverLoginResult> { sdk.authentication.loginWithEmail("max@example.com", "max-pass-2", merchant, it) }
        SdkHost.idleUntil { sdk.data.user.value != null }

        // The start fails with FAILED plus StartShiftCallback.RESULT_CODE_ANOTHER_DEVICE, and the
        // server's record keeps the other device's id, so nothing is taken over.
        assertEquals(ShiftStartResult.Error(ShiftStartResult.ErrorCode.FAILED, StartShiftCallback.RESULT_CODE_ANOTHER_DEVICE),
            call<ShiftStartResult> { sdk.shift.startShift(it) })
        assertFalse(sdk.isOnShift())
        assertEquals("tablet-7", server.store().shiftOf(102).deviceId)
    }
}
