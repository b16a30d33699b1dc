/*
 * Runs the task actions of sdk.task for driver 101 on shift and checks each against the server's
 * stored task JSON and the SDK's live data. The setup signs in, starts a shift and waits until the
 * list holds three tasks, which the tests act on by id (1001, 1002, 1003). The helpers read the
 * server store: stored and storedWaypoint return the task and waypoint JSON, status gives the
 * numeric status field, and taskIds gives the ids in the live list. A Success result can arrive
 * before the store and live data catch up, so tests wait with idleUntil on the store before
 * asserting.
 */
package evlaria

import com.google.gson.JsonObject
import evlaria.SdkHost.call
import evlaria.SdkHost.idleUntil
import evlaria.SdkHost.server
import evlaria.SdkHost.valueOf
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.CreateGroupTaskResult
import evlaria.driver.model.result.ExtrasUpdateResult
import evlaria.driver.model.result.PickupActionResult
import evlaria.driver.model.result.ShiftStartResult
import evlaria.driver.model.result.TaskAcceptResult
import evlaria.driver.model.result.TaskRejectResult
import evlaria.driver.model.result.TaskStartResult
import evlaria.driver.model.result.UnGroupTaskResult
import evlaria.driver.model.result.WaypointArriveResult
import evlaria.driver.model.result.WaypointLeaveResult
import evlaria.driver.model.result.WaypointUpdateResult
import evlaria.models.WayPointUpdatedDataFromApp
import evlaria.tasks.TaskCancelResult
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The task actions through DriverSdkProvider.init and driverSdk().task, on the seed data's tasks of
 * a driver on shift: each changes the stand-in's store and the SDK's live data.
 */
@RunWith(RobolectricTestRunner::class)
class TaskActionsTest {
    private lateinit var sdk: DriverSdk

    @Before
    fun start() {
        sdk = SdkHost.startSdk()
        SdkHost.signIn(sdk, "dana@example.com", "dana-pass-1")
        assertEquals(ShiftStartResult.Success, call<ShiftStartResult> { sdk.shift.startShift(it) })
        // The list loads after the shift starts; the tests count on all three tasks being present,
        // so the setup waits for that size.
        idleUntil { sdk.data.taskList.value.orEmpty().size == 3 }
    }

    @After
    fun stop() = SdkHost.signOut(sdk)

    private fun stored(taskId: Long): JsonObject = server.store().task(taskId)

    /**
     * first throws if the task has no waypoint with that id, which fails the test at the lookup.
     */
    private fun storedWaypoint(taskId: Long, waypointId: Long): JsonObject =
        stored(taskId).getAsJsonArray("way_points").map { it.asJsonObject }.first { it.get("id").asLong == waypointId }

    private fun status(taskId: Long) = stored(taskId).get("status").asInt

    private fun taskIds() = sdk.data.taskList.value.orEmpty().map { it.id }.toSet()

    @Test
    fun acceptAndReject() {
        assertTrue(call<TaskAcceptResult> { sdk.task.acceptTask(1001, it) } is TaskAcceptResult.Success)
        // After an accept, the task is stored with status 6 and the live task reports isAccepted.
        idleUntil { status(1001) == 6 }
        assertTrue(sdk.data.task(1001).value!!.isAccepted)

        assertTrue(call<TaskRejectResult> { sdk.task.rejectTask(1003, it) }.success)
        // After a reject, the task is stored with status 8 and drops out of the driver's live
        // list.
        idleUntil { status(1003) == 8 }
        assertFalse(1003L in taskIds())
    }

    @Test
    fun startArriveAndLeaveUntilTheTaskIsDone() {
        assertTrue(valueOf(sdk.task.startTask(1002)) is TaskStartResult.Success)
        idleUntil { status(1002) == 2 }
        assertTrue(sdk.data.task(1002).value!!.isStarted)

        // Arriving sets checkin_time on the stored waypoint and isCheckedIn on the live one.
        assertTrue(call<WaypointArriveResult> { sdk.task.arriveToWayPoint(2021, it) } is WaypointArriveResult.Success)
        idleUntil { storedWaypoint(1002, 2021).has("checkin_time") }
        assertTrue(sdk.data.waypoint(2021).value!!.isCheckedIn)
        val left = call<WaypointLeaveResult> { sdk.task.leaveWayPoint(2021, it) }
        // Leaving 2021 names the task's next waypoint, 2022, in the Success result.
        assertEquals(2022L, (left as WaypointLeaveResult.Success).nextWaypoint!!.id)
        idleUntil { storedWaypoint(1002, 2021).has("checkout_time") }

        call<WaypointArriveResult> { sdk.task.arriveToWayPoint(2022, it) }
        assertTrue(call<WaypointLeaveResult> { sdk.task.leaveWayPoint(2022, it) } is WaypointLeaveResult.Success)
        // leaving the last waypoint finishes the task: it leaves the list
        idleUntil { status(1002) == 4 && 1002L !in taskIds() }
        assertEquals(4, status(1002))
        assertFalse(1002L in taskIds())
        // Once the task is done, its own live data also becomes null.
        assertNull(sdk.data.task(1002).value)
    }

    @Test
    fun cancelWithAReason() {
        // Only the reason text is sent; afterwards the store holds status 7 and cancel_reason_id
        // 21, and the task leaves the list.
        assertTrue(call<TaskCancelResult> { sdk.task.cancelTask(1001, "Customer not home", null, it) }.success)
        idleUntil { status(1001) == 7 }
        assertEquals(21, stored(1001).get("cancel_reason_id").asInt)
        assertFalse(1001L in taskIds())
    }

    @Test
    fun groupAndUngroup() {
        // Grouping 1001 and 1003 replaces both in the live list with one new group task, whose id
        // comes from the result.
        val group = (valueOf(sdk.task.createGroup(listOf(1001, 1003))) as CreateGroupTaskResult.Success).task
        idleUntil { taskIds() == setOf(1002L, group.id) }
        // The group's waypoints are the members' waypoints in order: 1001's 2011 and 2012, then
        // 1003's 2031 and 2032.
        assertEquals(listOf(2011L, 2012L, 2031L, 2032L), sdk.data.task(group.id).value!!.wayPoints.map { it.id })
        // The member task stays in the store and points to the group through group_leader_id.
        assertEquals(group.id, stored(1001).get("group_leader_id").asLong)

        val tasks = (valueOf(sdk.task.unGroup(group.id)) as UnGroupTaskResult.Success).tasks
        assertEquals(setOf(1001L, 1003L), tasks.map { it.id }.toSet())
        idleUntil { taskIds() == setOf(1001L, 1002L, 1003L) }
        // Ungrouping returns the two members to the list and removes the group task from the
        // store, so the lookup returns null.
        assertNull(server.store().task(group.id))
    }

    @Test
    fun updateAWaypoint() {
        // Only the formatted address changes; the waypoint is named by task 1001 and waypoint
        // 2012.
        val update = WayPointUpdatedDataFromApp(1001, 2012, formattedAddress = "90 Bleecker St, New York")
        assertTrue(valueOf(sdk.task.updateWaypoint(update)) is WaypointUpdateResult.Success)
        // The new address reaches both the stored waypoint and the live waypoint.
        idleUntil { storedWaypoint(1001, 2012).get("address").asString.startsWith("90") }
        assertEquals("90 Bleecker St, New York", sdk.data.waypoint(2012).value!!.address)
    }

    @Test
    fun updateExtras() {
        val extras = JSONObject().put("order_ref", "A-1001").put("floor", 3)
        assertTrue(valueOf(sdk.task.updateExtras(1001, extras)) is ExtrasUpdateResult.Success)
        // Waiting on the floor key shows the update reached the store; the live extras then read
        // floor 3.
        idleUntil { stored(1001).getAsJsonObject("extras").has("floor") }
        assertEquals(3, valueOf(sdk.data.extras.taskExtras(1001)).getInt("floor"))
    }

    @Test
    fun pickupTheClusterStartArriveAndFinish() {
        // single throws unless the shift produced exactly one cluster; its waypoints belong to
        // tasks 1001 and 1002, as the checks on 2011 and 2021 below show.
        val cluster = sdk.data.clusters.value!!.single().getWayPoints().map { it.id }
        assertTrue(valueOf(sdk.task.startPickup(cluster)) is PickupActionResult.Success)
        // Starting the pickup starts each task the cluster touches, so both stored statuses become
        // 2.
        idleUntil { status(1001) == 2 && status(1002) == 2 }
        assertEquals(listOf(2, 2), listOf(status(1001), status(1002)))
        assertTrue(valueOf(sdk.task.arrivePickup(cluster)) is PickupActionResult.Success)
        // Arriving and then finishing check in and then check out both cluster waypoints together.
        idleUntil { storedWaypoint(1001, 2011).has("checkin_time") && storedWaypoint(1002, 2021).has("checkin_time") }
        assertTrue(valueOf(sdk.task.finishPickup(cluster)) is PickupActionResult.Success)
        idleUntil { storedWaypoint(1001, 2011).has("checkout_time") && storedWaypoint(1002, 2021).has("checkout_time") }
        assertTrue(storedWaypoint(1002, 2021).has("checkout_time"))
        // With pickup waypoint 2011 left, task 1001's current waypoint moves on to 2012.
        assertEquals(2012L, sdk.data.task(1001).value!!.currentWayPointId)
    }

    @Test
    fun checksBeforeTheServerAndTheQueueWhileOffline() {
        // The request count lets the test show that the first three refusals come from local
        // checks, with no server call.
        var requests = server.requestCount
        // 1001 has not been accepted yet, so starting it is refused locally with NOT_ACCEPTED.
        assertEquals(TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_ACCEPTED), valueOf(sdk.task.startTask(1001)))
        assertEquals(TaskAcceptResult.Error(TaskAcceptResult.ErrorCode.TASK_NOT_FOUND), call<TaskAcceptResult> { sdk.task.acceptTask(9999, it) })
        assertEquals(WaypointArriveResult.Error(WaypointArriveResult.ErrorCode.WAYPOINT_NOT_FOUND),
            call<WaypointArriveResult> { sdk.task.arriveToWayPoint(9999, it) })
        // An unchanged count proves that none of the three refusals reached the server.
        assertEquals(requests, server.requestCount)
        // the server refuses what the task's state does not allow: a task the dispatcher canceled
        server.store().changeTasks { it[1001]!!.addProperty("status", 7) }
        // The live task does not yet show the change, so the accept goes out, and the server's
        // refusal comes back as ACCEPT_FAILED.
        assertTrue((call<TaskAcceptResult> { sdk.task.acceptTask(1001, it) } as TaskAcceptResult.Error).error == TaskAcceptResult.ErrorCode.ACCEPT_FAILED)

        // while the server can't be reached the accept waits in the queue, and goes out once it can
        requests = server.requestCount
        // While offline, the accept's request still reaches the server and is counted, but the
        // stored status of 1003 stays 1.
        server.offline = true
        var accepted: TaskAcceptResult? = null
        sdk.task.acceptTask(1003) { accepted = it }
        idleUntil { server.requestCount > requests }
        assertEquals(1, status(1003))
        // Back online, the queued accept completes: the callback gets Success, the store holds
        // status 6, and the task is still in the live data.
        server.offline = false
        idleUntil { accepted != null }
        assertTrue(accepted is TaskAcceptResult.Success)
        assertEquals(6, status(1003))
        assertNotNull(sdk.data.task(1003).value)
    }
}
