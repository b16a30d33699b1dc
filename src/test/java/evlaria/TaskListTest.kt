package evlaria

import com.google.gson.JsonParser
import evlaria.SdkHost.call
import evlaria.SdkHost.idleUntil
import evlaria.SdkHost.server
import evlaria.SdkHost.valueOf
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.ShiftStartResult
import evlaria.location.home.HomeState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task list and its live data once a shift starts, through DriverSdkProvider.init and driverSdk().data. */
@RunWith(RobolectricTestRunner::class)
class TaskListTest {
    private lateinit var sdk: DriverSdk

    @Before
    fun start() {
        sdk = SdkHost.startSdk()
        SdkHost.signIn(sdk, "dana@example.com", "dana-pass-1")
    }

    @After
    fun stop() = SdkHost.signOut(sdk)

    private fun taskIds() = sdk.data.taskList.value.orEmpty().map { it.id }.toSet()

    @Test
    fun theShiftBringsTheOpenTasksWithTheirWaypointsClustersHomesAndExtras() {
        assertEquals(ShiftStartResult.Success, call<ShiftStartResult> { sdk.shift.startShift(it) })
        idleUntil { taskIds().isNotEmpty() }
        // the driver's open tasks: not the done one, not another driver's
        assertEquals(setOf(1001L, 1002L, 1003L), taskIds())
        assertEquals("Groceries for Ann", valueOf(sdk.data.task(1001)).title)
        assertEquals(listOf(2011L, 2012L), valueOf(sdk.data.task(1001)).wayPoints.map { it.id })
        assertEquals(1002L, valueOf(sdk.data.waypoint(2022)).taskId)
        // the two pickups at the depot, within the cluster mode's radius and hour, make one cluster
        idleUntil { sdk.data.clusters.value.orEmpty().isNotEmpty() }
        assertEquals(listOf(setOf(2011L, 2021L)), sdk.data.clusters.value!!.map { c -> c.getWayPoints().map { it.id }.toSet() })
        assertEquals(mapOf(7L to HomeState.OUTSIDE_HOME), valueOf(sdk.data.homeMap).mapKeys { it.key.id })

        assertEquals("A-1001", valueOf(sdk.data.extras.taskExtras(1001)).getString("order_ref"))
        assertEquals(true, valueOf(sdk.data.extras.waypointExtras(2012)).getBoolean("leave_at_door"))
        assertEquals("4411", valueOf(sdk.data.extras.customerExtras(2012, 4001)).getString("gate_code"))
        assertEquals("chilled", valueOf(sdk.data.extras.inventoryExtras(3011)).getString("temperature"))

        // a task the dispatcher assigns meanwhile comes with the refresh
        server.store().putTask(JsonParser.parseString(
            """{"id": 1010, "title": "Late addition", "status": 1, "user_id": 101,
               "way_points": [{"id": 2101, "task_id": 1010, "position": 1, "lat": 40.7, "lng": -74.0}]}""").asJsonObject)
        val earlier = sdk.data.taskList.value!!
        sdk.data.refreshTaskList()
        idleUntil { 1010L in taskIds() }
        assertEquals(setOf(1001L, 1002L, 1003L, 1010L), taskIds())
        // the list an observer got before stays as it was
        assertEquals(setOf(1001L, 1002L, 1003L), earlier.map { it.id }.toSet())
    }
}
