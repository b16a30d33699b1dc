/*
 * Each test starts a new customer client and signs the driver SDK out afterwards, so sessions and
 * shifts do not carry over. call turns a callback-based action into its result for a direct
 * assertion, and idleUntil is used wherever the client or the server store updates asynchronously,
 * before the value is asserted. Checks go both ways: the client's live values, and the records the
 * server store keeps for the customer and the task.
 */
package evlaria

import android.location.Location
import com.google.gson.JsonObject
import evlaria.SdkHost.call
import evlaria.SdkHost.idleUntil
import evlaria.SdkHost.server
import evlaria.customer.ActiveCustomerActions
import evlaria.customer.CustomerVehicle
import evlaria.driver.model.result.TaskStartResult
import evlaria.models.TaskStates
import evlaria.models.enums.LoginResult
import evlaria.models.enums.LogoutResult
import evlaria.models.enums.TransportType
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.UpdateOperationResult
import evlaria.tasks.WaypointActionsExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/**
 * The customer-as-driver client through ActiveCustomerSdkProvider.init, on the seed data's customer
 * (108, token login) and its task 1006: each job changes the stand-in's store and the client's live data.
 */
@RunWith(RobolectricTestRunner::class)
class ActiveCustomerTest {
    private lateinit var client: BringgSdkActiveCustomerClient
    private lateinit var actions: ActiveCustomerActions

    @Before
    fun start() {
        client = SdkHost.startCustomerClient()
        actions = client.getActiveCustomerActions()
    }

    @After
    fun stop() = SdkHost.signOut(DriverSdkProvider.driverSdk())

    /**
     * Asserts success, so a failed sign-in stops the test here rather than at a later step.
     */
    private fun signIn() =
        assertEquals(LoginResult.SUCCESS, call<LoginResult> { actions.login("cai-qr-token", "cai-qr-secret", "us-east-1", it) })

    /**
     * Finds a waypoint of the stored task by id; first throws if no waypoint has that id.
     */
    private fun waypoint(id: Long): JsonObject =
        server.store().task(1006).getAsJsonArray("way_points").map { it.asJsonObject }.first { it.get("id").asLong == id }

    @Test
    fun tokenLoginAndLogout() {
        assertEquals(LoginResult.FAILED_INVALID_USER_CREDENTIALS,
            call<LoginResult> { actions.login("cai-qr-token", "wrong", "us-east-1", it) })
        // isLoggedIn may still be unset, so only a true value counts as logged in.
        assertFalse(client.isLoggedIn().value == true)
        signIn()
        idleUntil { client.isLoggedIn().value == true }
        assertEquals(1, server.store().sessionsOf(108).size)

        assertEquals(LogoutResult.SUCCESS, call<LogoutResult> { actions.logout(it) })
        // Logout settles on the client and on the server separately, so the wait covers both
        // before the asserts.
        idleUntil { client.isLoggedIn().value == false && server.store().sessionsOf(108).isEmpty() }
        assertEquals(false, client.isLoggedIn().value)
        assertTrue(server.store().sessionsOf(108).isEmpty())
    }

    @Test
    fun startArriveUpdateEtaAndTransportTypeLeave() {
        signIn()
        // Starting the task has side effects that are checked below: the customer goes online, a
        // shift opens and the stored status becomes 2.
        assertTrue(call<TaskStartResult> { actions.startTask(1006, it) } is TaskStartResult.Success)
        assertEquals(true, client.isOnline().value)
        assertTrue(server.store().shiftOf(108).isOpen)
        assertEquals(2L, server.store().task(1006).get("status").asLong)
        idleUntil { client.activeTask().value?.task?.isStarted == true }
        assertEquals(TaskStates.ON_THE_WAY_TO_FIRST_DESTINATION, client.activeTask().value!!.currentState)

        val vehicle = CustomerVehicle("12-345-67", "Focus", "red")
        // The vehicle sent on arrival lands on the first waypoint, which is checked through its
        // license plate.
        assertTrue(call<ArriveWaypointResult> { actions.arriveToWaypoint(vehicle, it) }.success())
        idleUntil { waypoint(2061).has("checkin_time") }
        assertEquals("12-345-67", waypoint(2061).getAsJsonObject("vehicle").get("license_plate").asString)
        assertTrue(call<LeaveWaypointResult> { actions.leaveWaypoint(it) }.success())
        idleUntil { waypoint(2061).has("checkout_time") }
        assertEquals(TaskStates.ON_THE_WAY_TO_NEXT_DESTINATION, client.activeTask().value!!.currentState)

        // the next waypoint's ETA, and how the customer travels there
        assertEquals(UpdateOperationResult.success, call<UpdateOperationResult> { actions.updateWaypointEta(Date(1_800_000_000_000), it) })
        assertEquals("2027-01-15T08:00:00Z", waypoint(2062).get("eta").asString)
        assertTrue(call<evlaria.connection.NetworkResult> { actions.setUserTransportType(TransportType.DRIVING, it) }.success())
        // The transport type reaches the server as an activity report, and the activity value of
        // the last report is compared.
        assertEquals("5", server.location().reports("/user/update_activity").last().body.get("activity").asString)

        // Arriving at and leaving the second waypoint without a vehicle finishes the task, whose
        // stored status becomes 4.
        assertTrue(call<ArriveWaypointResult> { actions.arriveToWaypoint(it) }.success())
        assertTrue(call<LeaveWaypointResult> { actions.leaveWaypoint(it) }.success())
        idleUntil { server.store().task(1006).get("status").asLong == 4L }
        assertEquals(4L, server.store().task(1006).get("status").asLong)
        // the finished task leaves the task list, and so the active task
        idleUntil { client.activeTask().value?.task == null }
        // The live value stays non-null after the task ends; only its task is cleared.
        assertNull(client.activeTask().value!!.task)
    }

    @Test
    fun currentLocationFollowsTheFixes() {
        val fix = Location("fused").apply { latitude = 40.7128; longitude = -74.006 }
        // The fix goes straight into the SDK client without a sign-in, and the latitude must match
        // exactly, with zero tolerance.
        DriverSdkProvider.sdkClient!!.onLocationChanged(fix)
        idleUntil { client.currentLocation().value != null }
        assertEquals(40.7128, client.currentLocation().value!!.latitude, 0.0)
    }

    @Test
    fun refusesActionsWithoutAnActiveTaskOrASignedInCustomer() {
        // Before sign-in, starting a task fails with NOT_LOGGED_IN; after sign-in, with no started
        // task, both waypoint actions report the task as not found.
        assertEquals(TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_LOGGED_IN), call<TaskStartResult> { actions.startTask(1006, it) })
        signIn()
        assertEquals(WaypointActionsExecutor.RESULT_TASK_NOT_FOUND,
            call<ArriveWaypointResult> { actions.arriveToWaypoint(it) }.resultCode)
        assertEquals(UpdateOperationResult.error(UpdateOperationResult.Error.TASK_NOT_FOUND),
            call<UpdateOperationResult> { actions.updateWaypointEta(Date(), it) })
    }
}
