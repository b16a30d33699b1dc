package evlaria.models.tasks

import evlaria.driver.model.result.TaskStartResult
import evlaria.driver.model.result.TaskStartResult.ErrorCode
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A task as the SDK reads it from the server's JSON, and its status rules. */
@RunWith(RobolectricTestRunner::class)
class TaskTest {

    private fun waypoint(id: Long, position: Int, done: Boolean = false) =
        JSONObject().put("id", id).put("task_id", 7).put("position", position).put("done", done)

    private fun serverTask(status: Int, activeWayPointId: Long, vararg wayPoints: JSONObject) = JSONObject()
        .put("status", status)
        .put("active_way_point_id", activeWayPointId)
        .put("way_points", JSONArray(wayPoints.toList()))

    private fun item(id: Long, wayPointId: Long, quantity: Int, parentId: Long = 0) = JSONObject()
        .put("id", id).put("way_point_id", wayPointId).put("quantity", quantity)
        .put("parent_task_inventory_id", parentId)

    @Test
    fun serverJsonGivesOrderedWaypointsCurrentWaypointAndInventory() {
        // listed out of order: waypoints are ordered by position
        val json = serverTask(2, 12, waypoint(13, 3), waypoint(11, 1), waypoint(12, 2))
            .put("task_inventories", JSONArray()
                .put(item(101, 12, 2))
                .put(item(102, 12, 1, parentId = 101))
                .put(item(103, 12, 0))
                .put(item(104, 99, 1)))
        val task = Task(7, json)

        assertEquals(listOf(11L, 12L, 13L), task.wayPoints.map { it.id })
        // waypoints before the active one are closed, the active one takes the task's status
        assertTrue(task.getWayPointById(11)!!.isDone)
        assertEquals(12L, task.currentWayPointId)
        // without "automatic_checkin" the waypoint keeps automatic check-in
        assertFalse(task.getWayPointById(12)!!.isIgnoreAutoCheckIn)
        assertEquals(1, task.currentWayPointIndex)
        assertTrue(task.isStarted)
        assertFalse(task.isCheckedIn)

        // the sub item hangs under its parent; an item of an unknown waypoint is not attached
        assertEquals(setOf(101L, 102L, 103L), task.getInventoriesByWaypointId(12)!!.map { it.id }.toSet())
        assertEquals(listOf(102L), task.getWayPointById(12)!!.getInventoryById(101)!!.subInventory.map { it.id })
        assertNull(task.getInventoryById(104))
        // an item with quantity 0 is not a valid one to scan
        assertEquals(listOf(101L), task.getValidInventoriesByWayPointId(12).map { it.id })
        assertTrue(task.hasRemainingInventoriesToScan(12))

        // the server's active waypoint is already done: no current waypoint, and the task is done
        val done = Task(8, serverTask(2, 12, waypoint(11, 1), waypoint(12, 2, done = true)))
        assertNull(done.currentWayPoint)
        assertTrue(done.isDone)
        assertFalse(done.isStarted)

        // a canceled task has no current waypoint but stays canceled
        val canceled = Task(9, serverTask(7, 0, waypoint(11, 1)))
        assertNull(canceled.currentWayPoint)
        assertTrue(canceled.isCanceled)
        assertFalse(canceled.isDone)
    }

    @Test
    fun acceptStartCheckInAndCheckoutLeadTheTaskToDone() {
        val rejected = Task(8, serverTask(1, 0, waypoint(11, 1)))
        assertTrue(rejected.reject())
        assertFalse(rejected.isAvailable)
        assertFalse(rejected.accept())

        val task = Task(7, serverTask(1, 0, waypoint(11, 1), waypoint(12, 2)))
        assertTrue(task.isAssignedAndNotAccepted)
        assertEquals(TaskStartResult.Error(ErrorCode.NOT_ACCEPTED), task.start())
        assertFalse(task.checkIn()) // not started yet

        assertTrue(task.accept())
        assertFalse(task.accept())
        assertFalse(task.reject())
        assertTrue(task.start() is TaskStartResult.Success)
        assertTrue(task.isStarted)
        assertEquals(TaskStartResult.Error(ErrorCode.ALREADY_STARTED), task.start())
        assertTrue(task.checkIn())
        assertTrue(task.isCheckedIn)

        // leaving the first waypoint starts the next one
        assertEquals(12L, task.checkout()!!.id)
        assertTrue(task.getWayPointById(11)!!.isDone)
        assertTrue(task.isStarted)
        assertFalse(task.isCheckedIn)
        assertEquals(2, task.status)

        // leaving the last one ends the task
        assertNull(task.checkout())
        assertNull(task.currentWayPoint)
        assertTrue(task.isDone)
        assertEquals(TaskStartResult.Error(ErrorCode.ALREADY_DONE), task.start())
    }
}
